// Stand-in for Firebase's FirebaseException: the base of the errors Firebase reports.
package com.google.firebase;

public class FirebaseException extends Exception {

    public FirebaseException(String message) {
        // Firebase rejects an empty message; this stub doesn't.
        super(message);
    }
}
