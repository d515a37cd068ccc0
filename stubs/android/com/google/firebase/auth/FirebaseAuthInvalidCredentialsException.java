// Stand-in for Firebase auth's FirebaseAuthInvalidCredentialsException: a malformed phone number or a wrong code.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthInvalidCredentialsException extends FirebaseException {

    /**
     * Firebase's version also takes an error code and extends FirebaseAuthException.
     */
    public FirebaseAuthInvalidCredentialsException(String message) {
        super(message);
    }
}
