/*
 * Bundles a phone number, user uid and token as a request body for phone-based authentication.
 */
package ru.gs.geotasks.rest.send;

public class FirebaseAuthData {
    String phone;
    String uid;
    String token;

    public FirebaseAuthData(String phone, String uid, String token) {
        this.phone = phone;
        this.uid = uid;
        this.token = token;
    }
}
