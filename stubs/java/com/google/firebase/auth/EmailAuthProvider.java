// Stand-in for Firebase Auth (com.google.firebase:firebase-auth is not served): only what the app calls.
package com.google.firebase.auth;

public class EmailAuthProvider {
    public static final String PROVIDER_ID = "password";

    public static AuthCredential getCredential(String email, String password) {
        return new AuthCredential(PROVIDER_ID, email, password) {};
    }
}
