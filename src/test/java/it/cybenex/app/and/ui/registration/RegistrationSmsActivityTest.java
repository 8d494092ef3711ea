/*
 * Drives phone sign-in end to end. It initialises the three stores, types a prefix and number into
 * RegistrationActivity, accepts the dialog and reaches RegistrationSmsActivity. After the main
 * looper runs past auto-retrieval, a wrong code must raise the error dialog and leave nobody
 * signed in. The code PhoneAuthProvider recorded for the phone must then open
 * CompleteUserActivity. It must also store the cloud's uid for this phone and subscribe to the
 * topic "U_" plus that uid.
 */
package it.cybenex.app.and.ui.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthProvider;

import host.firebase.ShadowFirebaseMessaging;

import it.cybenex.app.and.JobTest;
import it.cybenex.app.and.db.ControlUserStore;
import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.db.ShareStore;
import it.cybenex.app.and.open.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Phone sign-in through the registration screens, with the Firebase Auth stand-in's SMS code. */
public class RegistrationSmsActivityTest extends JobTest {

    /**
     * The prefix 39 and the typed number joined with a plus: the key that lastCodeFor and the
     * cloud's user lookup both take.
     */
    private static final String PHONE = "+393331112222";

    @Test
    public void phoneIsSignedInWithItsCodeOnly() {
        // What MainActivity.onResume has set up before it sends an unknown user here.
        DeviceStore.init(app);
        ControlUserStore.init(app);
        ShareStore.init(app);
        // setup() takes the activity through create, start and resume, so its views exist before
        // text is typed.
        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        ((EditText) registration.findViewById(R.id.prefix_edittext)).setText("39");
        ((EditText) registration.findViewById(R.id.number_edittext)).setText("3331112222");
        registration.findViewById(R.id.register_button).performClick();
        settle(40);
        // Accepts the dialog the register click raised; the SMS screen is taken from the started
        // activities only after this.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(40);
        RegistrationSmsActivity sms = next(RegistrationSmsActivity.class);

        // No phone reads the SMS itself: once auto-retrieval times out, the code is asked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        assertEquals(View.VISIBLE, sms.findViewById(R.id.sms_code_layout).getVisibility());
        String code = PhoneAuthProvider.lastCodeFor(PHONE);

        // Any six digits other than the real code: if the sent code is 123456, 654321 is typed
        // instead.
        enterCode(sms, code.equals("123456") ? "654321" : "123456");
        assertEquals(sms.getString(R.string.registrationsms_code_wrong),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        enterCode(sms, code);
        // Polls up to 250 rounds of 20 ms; peek leaves the intent queued, so
        // getNextStartedActivity below still takes it.
        for (int i = 0; i < 250 && shadowOf(app).peekNextStartedActivity() == null; i++) {
            settle(20);
        }
        Intent nextScreen = shadowOf(app).getNextStartedActivity();
        assertNotNull("registration did not finish", nextScreen);
        assertEquals(CompleteUserActivity.class.getName(), nextScreen.getComponent().getClassName());
        assertEquals(PHONE, FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber());
        String uid = hosts.cloud.user(PHONE).get("uid").getAsString();
        assertEquals(uid, ControlUserStore.get().getUser().getUid());
        assertTrue(ShadowFirebaseMessaging.getTopics().contains("U_" + uid));
    }

    private void enterCode(RegistrationSmsActivity sms, String code) {
        ((EditText) sms.findViewById(R.id.sms_code_edittext)).setText(code);
        sms.findViewById(R.id.confirm_button).performClick();
        // Lets the verification answer arrive before the caller checks the dialog or the started
        // screen.
        settle(100);
    }
}
