package it.cybenex.app.and.model;

import com.google.gson.annotations.Expose;

import it.app3.android.ut.adapter.AbstractModel;

/**
 * The cloud's answer while a phone verification is pending: verified stays false until the SMS has
 * arrived, then the user's uids are filled.
 */
public class UserPhoneVerificationResult extends AbstractModel {

    @Expose
    boolean verified;

    @Expose
    String userUid;

    @Expose
    String firebaseUserUid;

    public String getFirebaseUserUid() {
        return firebaseUserUid;
    }

    public String getUserUid() {
        return userUid;
    }

    public boolean isVerified() {
        return verified;
    }

    @Override
    public String toString() {
        return "UserPhoneVerificationResult{" + "verified=" + verified + ", userUid='" + userUid + '\'' + ", firebaseUserUid='" + firebaseUserUid + '\'' + '}';
    }
}
