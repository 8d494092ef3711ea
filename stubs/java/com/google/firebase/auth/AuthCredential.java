// Stand-in for Firebase Auth (com.google.firebase:firebase-auth is not served): only what the app calls.
package com.google.firebase.auth;

/**
 * What a provider vouches for: an id at the provider (a verification id, an e-mail, a Google ID
 * token, ...) and its proof (an SMS code, a password), checked by FirebaseAuth when used.
 */
public abstract class AuthCredential {
    final String provider;
    final String id;
    final String secret;

    AuthCredential(String provider, String id, String secret) {
        this.provider = provider;
        this.id = id;
        this.secret = secret;
    }

    public String getProvider() {
        return provider;
    }

    public String getSignInMethod() {
        return provider;
    }
}
