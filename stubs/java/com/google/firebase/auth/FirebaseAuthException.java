// Stand-in for Firebase Auth (com.google.firebase:firebase-auth is not served): only what the app calls.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

/** An auth failure with Firebase's error code, e.g. "ERROR_INVALID_VERIFICATION_CODE". */
public class FirebaseAuthException extends FirebaseException {
    private final String errorCode;

    public FirebaseAuthException(String code, String message) {
        super(message);
        this.errorCode = code;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
