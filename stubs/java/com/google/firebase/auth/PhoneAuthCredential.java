// Stand-in for Firebase Auth (com.google.firebase:firebase-auth is not served): only what the app calls.
package com.google.firebase.auth;

/** A verification id from PhoneAuthProvider and the SMS code the user typed. */
public class PhoneAuthCredential extends AuthCredential {
    PhoneAuthCredential(String verificationId, String smsCode) {
        super(PhoneAuthProvider.PROVIDER_ID, verificationId, smsCode);
    }

    public String getSmsCode() {
        return secret;
    }
}
