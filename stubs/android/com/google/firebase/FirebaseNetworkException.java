// Stand-in for Firebase's FirebaseNetworkException: Firebase could not be reached.
package com.google.firebase;

public class FirebaseNetworkException extends FirebaseException {

    public FirebaseNetworkException(String message) {
        super(message);
    }
}
