package it.cybenex.app.and.jobs;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;

import it.cybenex.app.and.JobTest;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.db.ControlUserStore;
import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.db.PrefStore;
import it.cybenex.app.and.model.ControlUser;
import it.cybenex.app.and.model.open.OpenAppConfig;
import it.cybenex.app.and.model.open.OpenAppConfiguration;
import it.cybenex.app.and.ui.SelectDeviceActivity;
import it.cybenex.app.and.ui.widget.Keyboard;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/**
 * Job tests that need the user signed in and devices paired as administrator; pairing goes
 * through the app's own screens (Settings' device list, the PIN, the pairing screen).
 */
public abstract class DeviceJobTest extends JobTest {

    protected static final String PHONE = "+393331234567";

    /** The signed-in user made on the cloud, as registration does, and kept in ControlUserStore. */
    protected ControlUser registerOnCloud() {
        final java.util.concurrent.atomic.AtomicReference<ControlUser> made = new java.util.concurrent.atomic.AtomicReference<>();
        it.cybenex.app.and.network.NetworkController.get().createUpdateUserFromFirebase(ControlUserStore.get().getUser().getUid(),
                ControlUserStore.get().getUser(), new it.cybenex.app.and.network.NetworkController.OnResultNetworkListener<ControlUser>() {
            @Override
            public void onSuccess(ControlUser result) {
                made.set(result);
            }

            @Override
            public void onError() {
            }
        });
        for (int i = 0; i < 100 && made.get() == null; i++) settle(20);
        ControlUserStore.get().setUser(made.get());
        return made.get();
    }

    /** A signed-in user who accepted the terms, as registration leaves the app. */
    protected void signIn() {
        new PrefStore(app).setTermsAccepted(true);
        new PrefStore(app).setInstallationCreated(true);
        JsonObject config = new Gson().fromJson("{primaryColor:'#1565C0',primaryDarkColor:'#0D47A1',accentColor:'#FF6F00',"
                + "textColor:'#212121',textHighlightColor:'#1565C0',company:'Gates Srl',show1ControlAssistance:true}", JsonObject.class);
        config.addProperty("id", hosts.cloud.addOpenAppConfiguration(config));
        OpenAppConfig.get(app).setConfig(app, new Gson().fromJson(config, OpenAppConfiguration.class));
        PhoneAuthProvider.verifyPhoneNumber(PhoneAuthOptions.newBuilder(FirebaseAuth.getInstance()).setPhoneNumber(PHONE)
                .setCallbacks(new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    @Override
                    public void onVerificationCompleted(com.google.firebase.auth.PhoneAuthCredential credential) {
                    }

                    @Override
                    public void onVerificationFailed(com.google.firebase.FirebaseException e) {
                    }

                    @Override
                    public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
                        FirebaseAuth.getInstance().signInWithCredential(
                                PhoneAuthProvider.getCredential(verificationId, PhoneAuthProvider.lastCodeFor(PHONE)));
                    }
                }).build());
        settle(300);
        // the stores MainActivity opens before anything else, on this test's fresh preferences
        org.robolectric.util.ReflectionHelpers.setStaticField(DeviceStore.class, "mInstance", null);
        it.cybenex.app.and.DeviceManager.init(app);
        DeviceStore.init(app);
        ControlUserStore.init(app);
        it.cybenex.app.and.db.ShareStore.init(app);
        it.cybenex.app.and.db.ShareDeviceLinkStore.initIfNeeded(app);
        ControlUser user = ControlUser.fromFirebaseUser(FirebaseAuth.getInstance().getCurrentUser(), "+39");
        user.setUid(FirebaseAuth.getInstance().getCurrentUser().getUid());
        ControlUserStore.get().setUser(user);
    }

    /** Pairs the device named as the simulator advertises it, with its master PIN, from Settings' device list; the pairing screen runs. */
    protected void pair(String name, String pin) {
        Activity select = Robolectric.buildActivity(SelectDeviceActivity.class,
                new Intent(app, SelectDeviceActivity.class)).setup().get();
        enterPin(pick(select, R.id.nearby_devices_listview, name), pin);
        settle(100);
        follow();
    }

    /** Types the PIN on the screen's keypad and confirms it. */
    protected static void enterPin(Activity a, String pin) {
        for (char c : pin.toCharArray()) {
            a.findViewById(KEYS[c - '0']).performClick();
        }
        a.findViewById(R.id.keyboard_done).performClick();
    }

    /** Taps the list's row that shows the text, once it shows up. */
    protected Activity pick(Activity a, int listId, String text) {
        ListView list = a.findViewById(listId);
        for (int i = 0; i < 100 && position(list, text) < 0; i++) {
            settle(100);
        }
        int p = position(list, text);
        list.performItemClick(null, p, p);
        return follow();
    }

    /** Cuts short the app's own background waits (Thread.sleep in its code), as if the time had passed. */
    protected static void hurry() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            StackTraceElement[] stack = e.getValue();
            if (stack.length > 1 && stack[0].getMethodName().startsWith("sleep")) {
                for (StackTraceElement frame : stack) {
                    if (frame.getClassName().startsWith("it.cybenex.app.and.ui")) {
                        e.getKey().interrupt();
                        break;
                    }
                }
            }
        }
    }

    private static final int[] KEYS = {R.id.keyboard_zero, R.id.keyboard_one, R.id.keyboard_two, R.id.keyboard_three,
            R.id.keyboard_four, R.id.keyboard_five, R.id.keyboard_six, R.id.keyboard_seven, R.id.keyboard_eight, R.id.keyboard_nine};

    private static int position(ListView list, String text) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (texts(list.getAdapter().getView(i, null, list)).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    protected ActivityController<? extends Activity> last;

    /** The activity the app started last, created and resumed. */
    protected Activity follow() {
        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("nothing started");
        }
        try {
            last = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup();
            return last.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Clicks the view and returns the screen the app starts next, waiting up to ms for it. */
    protected Activity tap(Activity a, int id, long ms) {
        a.findViewById(id).performClick();
        for (long t = 0; t < ms && Shadows.shadowOf(app).peekNextStartedActivity() == null; t += 100) {
            settle(100);
        }
        return follow();
    }

    /** Waits up to ms for the app to start a screen and returns it. */
    protected Activity await(long ms) {
        for (long t = 0; t < ms && Shadows.shadowOf(app).peekNextStartedActivity() == null; t += 100) {
            settle(100);
        }
        return follow();
    }

    /** The texts the view shows, one a line. */
    protected static String texts(View view) {
        StringBuilder b = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            b.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                b.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return b.toString();
    }

    protected static String texts(Activity a) {
        return texts(a.getWindow().getDecorView());
    }
}
