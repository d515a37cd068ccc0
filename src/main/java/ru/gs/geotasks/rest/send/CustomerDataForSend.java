package ru.gs.geotasks.rest.send;

/**
 * Request body for creating or updating a customer. Addresses stay null, and so out of the JSON,
 * when the customer has no point.
 */
public class CustomerDataForSend {
    String name;
    String phone;
    String email;
    CreatePoint[] addresses;

    public CustomerDataForSend() {
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setAddresses(CreatePoint[] addresses) {
        this.addresses = addresses;
    }
}
