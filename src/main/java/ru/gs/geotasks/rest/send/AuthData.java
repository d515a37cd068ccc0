/*
 * Holds an email and password pair as a request body for sign-in.
 */
package ru.gs.geotasks.rest.send;

public class AuthData {
    String email;
    String password;

    public AuthData(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
