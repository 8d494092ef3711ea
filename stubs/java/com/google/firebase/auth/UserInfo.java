// Stand-in for Firebase Auth (com.google.firebase:firebase-auth is not served): only what the app calls.
package com.google.firebase.auth;

/** One sign-in method of a user: "phone", "password", "google.com", "apple.com", or "firebase" itself. */
public interface UserInfo {
    String getProviderId();

    /** The user's id at that provider (the phone number for "phone", the e-mail for "password"). */
    String getUid();

    String getEmail();
}
