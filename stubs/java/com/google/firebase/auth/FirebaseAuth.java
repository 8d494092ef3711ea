// Stand-in for Firebase Auth (com.google.firebase:firebase-auth is not served): only what the app
// calls. Firebase's server is played by a local store of users (uid, phone number, e-mail and
// password, linked providers) kept in the SharedPreferences of the FirebaseApp's context, with the
// signed-in user, so a user stays signed in across restarts. Phone numbers are signed in with the
// code PhoneAuthProvider "sent"; ID tokens are signed as internal.TokenVerifier describes.
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.internal.WebSignIn;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Runs Firebase Auth's sign-in, linking and reauthentication against a local list of users, and
 * every method here that returns a Task returns one already complete, unlike Firebase, whose tasks
 * complete later after a round trip to its server.
 */
public class FirebaseAuth {
    private static FirebaseAuth instance;

    private final FirebaseApp app;
    private final SharedPreferences prefs;
    private final Gson gson = new Gson();
    private final List<FirebaseUser> users;
    private FirebaseUser currentUser;

    private FirebaseAuth(FirebaseApp app) {
        this.app = app;
        prefs = app.getApplicationContext().getSharedPreferences("firebase_auth_stand_in", Context.MODE_PRIVATE);
        users = gson.fromJson(prefs.getString("users", "[]"), new TypeToken<List<FirebaseUser>>() {}.getType());
        currentUser = find(prefs.getString("currentUid", null));
    }

    /** One per FirebaseApp, like Firebase's; so FirebaseApp.initializeApp must have run. */
    public static synchronized FirebaseAuth getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) instance = new FirebaseAuth(app);
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
        save();
    }

    /** The stand-in's "SMS" is only logged, so its language doesn't matter. */
    public void useAppLanguage() {
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (owner(EmailAuthProvider.PROVIDER_ID, lower(email)) != null) {
            return Tasks.forException(new FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE",
                    "The email address is already in use by another account."));
        }
        // Unlike Firebase, which rejects a password shorter than six characters or a malformed
        // e-mail address, this stub accepts any password and e-mail, null included.
        return signedIn(newUser(new FirebaseUser.Provider(EmailAuthProvider.PROVIDER_ID, lower(email), email), password));
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return signInWithCredential(EmailAuthProvider.getCredential(email, password));
    }

    /**
     * An e-mail must match its password; a phone number, Google or other account is signed in to
     * the user it is linked to, or to a new user.
     */
    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        try {
            FirebaseUser.Provider identity = identify(credential);
            FirebaseUser user = owner(identity.providerId, identity.uid);
            if (EmailAuthProvider.PROVIDER_ID.equals(identity.providerId)) {
                checkPassword(user, credential);
            } else if (user == null) {
                user = newUser(identity, null);
            }
            return signedIn(user);
        } catch (FirebaseAuthException e) {
            return Tasks.forException(e);
        }
    }

    synchronized Task<AuthResult> link(FirebaseUser user, AuthCredential credential) {
        try {
            return link(user, identify(credential), credential.secret);
        } catch (FirebaseAuthException e) {
            return Tasks.forException(e);
        }
    }

    synchronized Task<AuthResult> linkWithWebSignIn(FirebaseUser user, String providerId) {
        String[] account = WebSignIn.take(providerId);
        if (account == null) {
            return Tasks.forException(new FirebaseAuthException("ERROR_WEB_CONTEXT_CANCELED",
                    "The web operation was canceled by the user."));
        }
        return link(user, new FirebaseUser.Provider(providerId, account[0], account[1]), null);
    }

    synchronized Task<Void> reauthenticate(FirebaseUser user, AuthCredential credential) {
        try {
            FirebaseUser.Provider identity = identify(credential);
            FirebaseUser owner = owner(identity.providerId, identity.uid);
            if (owner != user) {
                throw new FirebaseAuthInvalidCredentialsException("ERROR_USER_MISMATCH",
                        "The supplied credentials do not correspond to the previously signed in user.");
            }
            if (EmailAuthProvider.PROVIDER_ID.equals(identity.providerId)) checkPassword(owner, credential);
            return Tasks.forResult(null);
        } catch (FirebaseAuthException e) {
            return Tasks.forException(e);
        }
    }

    synchronized Task<AuthResult> unlink(FirebaseUser user, String providerId) {
        FirebaseUser.Provider provider = user.provider(providerId);
        if (provider == null) {
            return Tasks.forException(new FirebaseAuthException("ERROR_NO_SUCH_PROVIDER",
                    "User was not linked to an account with the given provider."));
        }
        user.providers.remove(provider);
        if (PhoneAuthProvider.PROVIDER_ID.equals(providerId)) user.phoneNumber = null;
        if (EmailAuthProvider.PROVIDER_ID.equals(providerId)) user.password = null;
        save();
        return Tasks.forResult(result(user));
    }

    private Task<AuthResult> link(FirebaseUser user, FirebaseUser.Provider identity, String password) {
        FirebaseUser owner = owner(identity.providerId, identity.uid);
        if (owner != null && owner != user) {
            return Tasks.forException(new FirebaseAuthUserCollisionException("ERROR_CREDENTIAL_ALREADY_IN_USE",
                    "This credential is already associated with a different user account."));
        }
        if (user.provider(identity.providerId) != null) {
            return Tasks.forException(new FirebaseAuthException("ERROR_PROVIDER_ALREADY_LINKED",
                    "User has already been linked to the given provider."));
        }
        addProvider(user, identity, password);
        save();
        return Tasks.forResult(result(user));
    }

    /** Who the credential's provider vouches for; its proof is checked here, a password later. */
    private FirebaseUser.Provider identify(AuthCredential credential) throws FirebaseAuthException {
        if (credential instanceof PhoneAuthCredential) {
            String phone = PhoneAuthProvider.check(credential);
            return new FirebaseUser.Provider(PhoneAuthProvider.PROVIDER_ID, phone, null);
        }
        if (EmailAuthProvider.PROVIDER_ID.equals(credential.provider)) {
            return new FirebaseUser.Provider(EmailAuthProvider.PROVIDER_ID, lower(credential.id), credential.id);
        }
        // An OpenID Connect ID token (Google's): its payload names the account.
        try {
            // Unlike Firebase, which verifies an ID token with its provider, this stub only
            // decodes the payload, so the token's signature, audience and expiry are not checked.
            JsonObject claims = JsonParser.parseString(new String(
                    Base64.getUrlDecoder().decode(credential.id.split("\\.")[1]), StandardCharsets.UTF_8)).getAsJsonObject();
            String email = claims.has("email") ? claims.get("email").getAsString() : null;
            return new FirebaseUser.Provider(credential.provider, claims.get("sub").getAsString(), email);
        } catch (RuntimeException e) {
            throw new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_CREDENTIAL",
                    "The supplied auth credential is malformed or has expired.");
        }
    }

    private void checkPassword(FirebaseUser user, AuthCredential credential) throws FirebaseAuthException {
        if (user == null || user.password == null || !user.password.equals(credential.secret)) {
            throw new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_CREDENTIAL",
                    "The supplied auth credential is incorrect, malformed or has expired.");
        }
    }

    private FirebaseUser newUser(FirebaseUser.Provider identity, String password) {
        FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString().replace("-", "").substring(0, 28));
        addProvider(user, identity, password);
        users.add(user);
        return user;
    }

    private void addProvider(FirebaseUser user, FirebaseUser.Provider identity, String password) {
        user.providers.add(identity);
        if (PhoneAuthProvider.PROVIDER_ID.equals(identity.providerId)) user.phoneNumber = identity.uid;
        if (EmailAuthProvider.PROVIDER_ID.equals(identity.providerId)) user.password = password;
        if (user.email == null) user.email = identity.email;
    }

    private FirebaseUser owner(String providerId, String providerUid) {
        for (FirebaseUser user : users) {
            FirebaseUser.Provider p = user.provider(providerId);
            if (p != null && p.uid.equals(providerUid)) return user;
        }
        return null;
    }

    private FirebaseUser find(String uid) {
        for (FirebaseUser user : users) {
            if (user.uid.equals(uid)) return user;
        }
        return null;
    }

    private Task<AuthResult> signedIn(FirebaseUser user) {
        currentUser = user;
        save();
        return Tasks.forResult(result(user));
    }

    private void save() {
        prefs.edit()
                .putString("users", gson.toJson(users))
                .putString("currentUid", currentUser == null ? null : currentUser.uid)
                .apply();
    }

    private static AuthResult result(final FirebaseUser user) {
        return new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        };
    }

    private static String lower(String email) {
        return email == null ? null : email.trim().toLowerCase(Locale.ROOT);
    }
}
