// Stand-in for Firebase Auth (com.google.firebase:firebase-auth is not served): only what the app calls.
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
