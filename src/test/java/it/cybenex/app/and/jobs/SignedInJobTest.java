/*
 * Brings each test to a signed-in user with an installer configuration. signIn(JsonObject) runs
 * the inherited sign-in, puts the configuration on the cloud host, then fetches the cloud user and
 * the configuration in parallel and waits for both before reading the uid. The other helpers click
 * views, read texts, and press or read the last alert. Unlike the AtomicReference await in
 * SharedAccessJobTest, a timeout in await here fails the test.
 */
package it.cybenex.app.and.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.gson.JsonObject;

import it.cybenex.app.and.db.ControlUserStore;
import it.cybenex.app.and.model.ControlUser;
import it.cybenex.app.and.model.open.OpenAppConfig;
import it.cybenex.app.and.model.open.OpenAppConfiguration;
import it.cybenex.app.and.network.NetworkController;

import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/**
 * Job tests that begin where a user is after the first run, the user known to the cloud too and
 * the installer's configuration loaded from it.
 */
public abstract class SignedInJobTest extends DeviceJobTest {

    /**
     * The id the cloud host gave the configuration; the wait in signIn compares the applied
     * configuration against it.
     */
    protected long config;
    /**
     * The uid of the cloud user, set at the end of signIn.
     */
    protected String uid;

    protected void signIn(JsonObject configuration) {
        signIn();
        config = hosts.cloud.addOpenAppConfiguration(configuration);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Clears any stored user so the wait below holds only once this call's answer has been
        // stored.
        ControlUserStore.get().setUser(null);
        NetworkController.get().createUpdateUserFromFirebase(user.getUid(), ControlUser.fromFirebaseUser(user, "+39"), done(r -> ControlUserStore.get().setUser(r)));
        NetworkController.get().getOpenAppConfiguration(config, done((OpenAppConfiguration r) -> OpenAppConfig.get(app).setConfig(app, r)));
        // Both answers are needed: the user stored, and the applied configuration's id equal to
        // config.
        await(() -> ControlUserStore.get().getUser() != null && OpenAppConfig.get(app).getConfig().getId() == config);
        uid = ControlUserStore.get().getUser().getUid();
    }

    /**
     * All five colour keys get the same value; the two flags set customPageAvailable and
     * show1ControlAssistance.
     */
    protected static JsonObject configuration(boolean customPage, boolean assistance) {
        JsonObject json = new JsonObject();
        json.addProperty("company", "Acme Installers");
        for (String colour : new String[]{"primaryColor", "primaryDarkColor", "accentColor", "textColor", "textHighlightColor"}) {
            json.addProperty(colour, "#2255AA");
        }
        json.addProperty("customPageAvailable", customPage);
        json.addProperty("customPageTitle", "Our offers");
        json.addProperty("show1ControlAssistance", assistance);
        return json;
    }

    /**
     * onError throws an AssertionError on whichever thread reports it.
     */
    private static <T> NetworkController.OnResultNetworkListener<T> done(java.util.function.Consumer<T> success) {
        return new NetworkController.OnResultNetworkListener<T>() {
            @Override
            public void onSuccess(T result) {
                success.accept(result);
            }

            @Override
            public void onError() {
                throw new AssertionError("network error");
            }
        };
    }

    /** Lets the hosts and the main looper run until the condition holds (5 s at most). */
    protected void await(BooleanSupplier condition) {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            settle(20);
        }
        // Checks once more after the last round and throws, so a timeout fails the test.
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Casts to TextView, so a view of another type throws ClassCastException.
     */
    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Presses the positive button of the alert shown last; its listener runs on the main looper. */
    protected void positive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the work the click posted run before the test looks at the screen.
        settle(40);
    }

    /** The message of the alert shown last, if it is showing. */
    protected static String dialogTitleOrMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null, not an empty string, when there is no dialog or it is closed. Whatever the
        // method's name, only the android.R.id.message view is read.
        if (dialog == null || !dialog.isShowing()) return null;
        TextView message = dialog.findViewById(android.R.id.message);
        return message != null ? message.getText().toString() : null;
    }

    /** The text of the alert shown last, if it is showing. */
    protected static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        StringBuilder all = new StringBuilder();
        texts(dialog.getWindow().getDecorView(), all);
        return all.toString();
    }

    private static void texts(View view, StringBuilder all) {
        // isShown needs this view and every ancestor to be visible, so texts under a hidden parent
        // are left out.
        if (view instanceof TextView && view.isShown()) all.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), all);
        }
    }
}
