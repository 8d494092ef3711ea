/*
 * Provides input checks for display names and passwords, plus a login check that needs both a
 * Firebase user and a stored ControlUser. It also has a save path that records device security
 * data on the stored user and then pushes that user to the server.
 */
package it.cybenex.app.and.helper;

import com.google.firebase.auth.FirebaseAuth;

import it.cybenex.app.and.db.ControlUserStore;
import it.cybenex.app.and.model.ControlUser;
import it.cybenex.app.and.model.SecurityData;
import it.cybenex.app.and.network.NetworkController;

import java.util.regex.Pattern;

public class UserValidator {


    protected static boolean containsWhitespace(String string) {
        // A single whitespace character anywhere fails the check; the pattern is compiled again on
        // each call.
        Pattern pattern = Pattern.compile("\\s");
        java.util.regex.Matcher matcher = pattern.matcher(string);
        return matcher.find();
    }

    public static boolean isValidNameLength(String displayName) {
        if (containsWhitespace(displayName)) {
            return false;
        }
        // Bounds are inclusive: "ab" and a 25-character name pass, while "a" and "a b" do not.
        return (displayName.length() >= 2) && (displayName.length() <= 25);
    }

    public static boolean isValidPasswordLength(String password) {
        if (containsWhitespace(password)) {
            return false;
        }
        // Same rule as for names but with a minimum of 8, so a password of 8 to 25 characters
        // without whitespace passes.
        return (password.length() >= 8) && (password.length() <= 25);
    }

    public static boolean isLoggedIn() {
        // The && order stops evaluation before getUser is called when the store itself is null.
        return (FirebaseAuth.getInstance().getCurrentUser() != null) &&
               (ControlUserStore.get() != null) &&
               (ControlUserStore.get().getUser() != null);
    }
    public static void saveDeviceSecurityData(SecurityData sd) {
        // Assumes a logged-in user; a null user from the store would fail on the next line.
        ControlUser user = ControlUserStore.get().getUser();
        user.addOrUpdateDeviceSecurityData(sd);
        // The local copy is updated before the network call, so the change stays even if the
        // upload fails.
        ControlUserStore.get().setUser(user);
        NetworkController.get().createUpdateUser(user, new NetworkController.OnResultNetworkListener<ControlUser>() {
            @Override
            public void onSuccess(ControlUser result) {
                // A non-null server reply replaces the local user; onError keeps the locally saved
                // version.
                if (result != null) {
                    ControlUserStore.get().setUser(result);
                }
            }

            @Override
            public void onError() {
                // pass
            }
        });
    }
}
