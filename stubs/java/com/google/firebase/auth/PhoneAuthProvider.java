// Stand-in for Firebase Auth (com.google.firebase:firebase-auth is not served): only what the app
// calls. No SMS leaves the machine: verifyPhoneNumber makes a random 6-digit code, writes it to
// the log ("FirebaseAuth" tag) and keeps it for lastCodeFor, which a try or a test reads; only
// that code signs the number in.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class PhoneAuthProvider {
    public static final String PROVIDER_ID = "phone";

    private static final SecureRandom random = new SecureRandom();
    /** verification id -> {phone number, code} */
    private static final Map<String, String[]> sent = new HashMap<>();
    /** phone number -> the last code sent to it */
    private static final Map<String, String> lastCodes = new HashMap<>();

    public static PhoneAuthProvider getInstance() {
        return new PhoneAuthProvider();
    }

    /**
     * "Sends" a code: onCodeSent(verificationId, token) follows on the main thread, and
     * onCodeAutoRetrievalTimeOut once the timeout has passed, as no device reads the SMS itself.
     * A number not in international form fails with FirebaseAuthInvalidCredentialsException.
     */
    public static void verifyPhoneNumber(PhoneAuthOptions options) {
        final OnVerificationStateChangedCallbacks callbacks = options.callbacks;
        Handler main = new Handler(Looper.getMainLooper());
        final String phone = normalize(options.phoneNumber);
        if (phone == null || !phone.matches("\\+[1-9][0-9]{1,14}")) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    callbacks.onVerificationFailed(new FirebaseAuthInvalidCredentialsException(
                            "ERROR_INVALID_PHONE_NUMBER", "The format of the phone number provided is incorrect."));
                }
            });
            return;
        }
        final String verificationId = UUID.randomUUID().toString();
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        synchronized (sent) {
            sent.put(verificationId, new String[]{phone, code});
            lastCodes.put(phone, code);
        }
        Log.i("FirebaseAuth", "SMS to " + phone + ": verification code " + code);
        final ForceResendingToken token = new ForceResendingToken();
        main.post(new Runnable() {
            @Override
            public void run() {
                callbacks.onCodeSent(verificationId, token);
            }
        });
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                callbacks.onCodeAutoRetrievalTimeOut(verificationId);
            }
        }, options.timeoutMillis);
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    /** Stand-in only: the last code "sent" to that number, or null. */
    public static String lastCodeFor(String phoneNumber) {
        synchronized (sent) {
            return lastCodes.get(normalize(phoneNumber));
        }
    }

    /** The phone number the credential's code was sent to, when the code is the one sent. */
    static String check(AuthCredential credential) throws FirebaseAuthInvalidCredentialsException {
        String[] phoneAndCode;
        synchronized (sent) {
            phoneAndCode = credential.id == null ? null : sent.get(credential.id);
        }
        if (phoneAndCode == null) {
            throw new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_ID",
                    "The verification ID used to create the phone auth credential is invalid.");
        }
        if (!phoneAndCode[1].equals(credential.secret)) {
            throw new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_CODE",
                    "The SMS verification code used to create the phone auth credential is invalid.");
        }
        return phoneAndCode[0];
    }

    /** Drops the spaces, dashes and brackets that people type in numbers. */
    private static String normalize(String phoneNumber) {
        return phoneNumber == null ? null : phoneNumber.replaceAll("[\\s\\-()]", "");
    }

    public static class ForceResendingToken {
        ForceResendingToken() {
        }
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }

        public void onCodeAutoRetrievalTimeOut(String verificationId) {
        }
    }
}
