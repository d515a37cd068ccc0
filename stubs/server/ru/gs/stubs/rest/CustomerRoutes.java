// Replacement of the app's REST server: a circle's customers (list, one, create, update, delete).
package ru.gs.stubs.rest;

class CustomerRoutes {

    static void register(RestServer server) {
        Store store = server.store;
        // JCustomer also reads how many issues name the customer
        CatalogCrud.register(server, "/v2/circles/{circleId}/issues/customers", "customers", (customer, c) -> {
            long count = 0;
            for (com.google.gson.JsonObject issue : store.table("issues").values())
                if (issue.has("customerId") && issue.get("customerId").equals(customer.get("id"))) count++;
            customer.addProperty("issuesCount", count);
            return customer;
        });
    }
}
