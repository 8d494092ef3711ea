// Stand-in for Firebase Auth (com.google.firebase:firebase-auth is not served): only what the app calls.
package com.google.firebase.auth;

/** A wrong SMS code or password, a malformed phone number or token. */
public class FirebaseAuthInvalidCredentialsException extends FirebaseAuthException {
    public FirebaseAuthInvalidCredentialsException(String code, String message) {
        super(code, message);
    }
}
