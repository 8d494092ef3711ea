// Stand-in for Firebase Auth (com.google.firebase:firebase-auth is not served): only what the app calls.
package com.google.firebase.auth;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.internal.TokenVerifier;

import java.util.ArrayList;
import java.util.List;

/** A user of FirebaseAuth's store: its uid, phone number, e-mail and the providers linked to it. */
public class FirebaseUser implements UserInfo {
    final String uid;
    String phoneNumber;
    String email;
    String password;
    final List<Provider> providers = new ArrayList<>();
    transient GetTokenResult idToken;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    @Override
    public String getUid() {
        return uid;
    }

    @Override
    public String getProviderId() {
        return "firebase";
    }

    @Override
    public String getEmail() {
        return email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public List<? extends UserInfo> getProviderData() {
        return new ArrayList<>(providers);
    }

    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        return FirebaseAuth.getInstance().link(this, credential);
    }

    public Task<Void> reauthenticate(AuthCredential credential) {
        return FirebaseAuth.getInstance().reauthenticate(this, credential);
    }

    /** The store is local, so the user is always up to date. */
    public Task<Void> reload() {
        return Tasks.forResult(null);
    }

    public Task<AuthResult> unlink(String providerId) {
        return FirebaseAuth.getInstance().unlink(this, providerId);
    }

    /** The provider's page is answered by internal.WebSignIn (the host's part). */
    public Task<AuthResult> startActivityForLinkWithProvider(Activity activity, OAuthProvider provider) {
        return FirebaseAuth.getInstance().linkWithWebSignIn(this, provider.providerId);
    }

    /** A token valid for an hour, signed as internal.TokenVerifier describes; renewed when near its end. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        long now = System.currentTimeMillis() / 1000;
        if (forceRefresh || idToken == null || idToken.getExpirationTimestamp() - now < 300) {
            idToken = new GetTokenResult(TokenVerifier.issue(uid, phoneNumber, email, now, now + 3600), now + 3600);
        }
        return Tasks.forResult(idToken);
    }

    Provider provider(String providerId) {
        for (Provider p : providers) {
            if (p.providerId.equals(providerId)) return p;
        }
        return null;
    }

    /** One linked sign-in method. */
    static class Provider implements UserInfo {
        final String providerId;
        final String uid;
        final String email;

        Provider(String providerId, String uid, String email) {
            this.providerId = providerId;
            this.uid = uid;
            this.email = email;
        }

        @Override
        public String getProviderId() {
            return providerId;
        }

        @Override
        public String getUid() {
            return uid;
        }

        @Override
        public String getEmail() {
            return email;
        }
    }
}
