/*
 * Drives the app's own screens against simulated devices and a simulated cloud: administrator
 * pairing after a wrong PIN, a Dory's details, options, calibration and deletion, a retried auto
 * opening, a PIN change, a Solo channel's edits, and shares that are installed, rejected and then
 * removed by the administrator. Each test signs in through the base class and pairs from Settings'
 * device list. It then moves from screen to screen by following the intents the app starts, with
 * until() running any screen that opens on the way. Results are checked on three sides: the
 * simulated device, the app's DeviceStore and the cloud's JSON state. Dialog helpers read the most
 * recent dialog and press its buttons.
 */
package it.cybenex.app.and.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;

import host.ble.SimulatedDevices;
import host.ble.SimulatedDory;
import host.ble.SimulatedSolo;

import it.cybenex.app.and.db.ControlUserStore;
import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.helper.ShareManager;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.model.ControlUser;
import it.cybenex.app.and.model.SecurityData;
import it.cybenex.app.and.model.Share;
import it.cybenex.app.and.model.ShareToken;
import it.cybenex.app.and.network.NetworkController;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.DeviceActivity;
import it.cybenex.app.and.ui.DeviceDoryDetailsActivity;
import it.cybenex.app.and.ui.DeviceGateDetailsActivity;
import it.cybenex.app.and.ui.GateActionDetailsActivity;
import it.cybenex.app.and.ui.SelectDeviceActivity;
import it.cybenex.app.and.ui.advanced.DeviceDoryAdvancedDetailsActivity;
import it.cybenex.app.and.ui.advanced.DeviceDoryCalibrationActivity;
import it.cybenex.app.and.ui.copy.HelpCopyActivity;
import it.cybenex.app.and.ui.pairing.DevicePairingActivity;
import it.cybenex.app.and.ui.pairing.InsertTokenActivity;
import it.cybenex.app.and.ui.pairing.SavePinActivity;
import it.cybenex.app.and.ui.user.DeleteAdminActivity;
import it.cybenex.app.and.ui.user.UserDetailsActivity;
import it.cybenex.app.and.ui.user.UsersListActivity;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** Pairing as administrator, then the device's details, settings, PIN, channels and users. */
public class DeviceAdminJobsTest extends DeviceJobTest {

    @Override
    protected String devices() {
        // Entries are kind, serial and PIN; the third field is the PIN that pairAdmin and the
        // PIN-change test use as the correct master PIN.
        return "Solo:1001:12345678,Dory:2002:12345678,Link:3003:12345678";
    }

    /** The activity the app starts next of that type, waiting while the hosts answer. */
    private Activity until(Class<?> type) {
        // At most 150 rounds of settle(100), so a screen gets about 15 s of settled time before
        // the AssertionError below.
        for (int i = 0; i < 150; i++) {
            // Only a peek: the intent stays queued until follow() takes it, so a matching intent
            // is built as its own activity just once.
            Intent next = Shadows.shadowOf(app).peekNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(type.getName())) {
                return follow();
            }
            // A non-matching intent must be consumed by follow(), or the next peek would return
            // the same intent forever and the wanted screen would never be reached.
            if (next != null) {
                // a screen on the way (e.g. the loader a device in range opens first) runs as on the phone
                follow();
            }
            settle(100);
        }
        throw new AssertionError(type.getSimpleName() + " did not start");
    }

    /**
     * The latest dialog may already be dismissed, which is why dialogText() also checks
     * isShowing().
     */
    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private String dialogText() {
        Dialog d = dialog();
        // An empty string for no dialog or a closed one lets callers use contains() without a null
        // check; the waits then simply keep polling.
        return d != null && d.isShowing() ? texts(d.getWindow().getDecorView()) : "";
    }

    private void answer(int which) {
        // The argument is a DialogInterface.BUTTON_* constant; the app shows both framework and
        // AppCompat alert dialogs, so the button is looked up on whichever class the dialog is.
        Dialog d = dialog();
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(which) : ((androidx.appcompat.app.AlertDialog) d).getButton(which)).performClick();
        settle(200);
    }

    /**
     * Polls for up to 100 × 100 ms, then asserts with the dialog's current text as the failure
     * message, so a wrong dialog shows what was seen instead.
     */
    private void waitDialog(String text) {
        for (int i = 0; i < 100 && !dialogText().contains(text); i++) {
            settle(100);
        }
        assertTrue(dialogText(), dialogText().contains(text));
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Each character maps to a keypad button through c - '0', so '8' clicks keyboard_eight; the
     * PIN must hold digits only, since any other character indexes outside the ten-entry array.
     */
    private void keys(Activity a, String pin) {
        for (char c : pin.toCharArray()) {
            a.findViewById(new int[]{R.id.keyboard_zero, R.id.keyboard_one, R.id.keyboard_two, R.id.keyboard_three, R.id.keyboard_four,
                    R.id.keyboard_five, R.id.keyboard_six, R.id.keyboard_seven, R.id.keyboard_eight, R.id.keyboard_nine}[c - '0']).performClick();
        }
        // Done confirms the typed PIN; the short settle lets the screen react before the caller
        // looks for the next started activity.
        a.findViewById(R.id.keyboard_done).performClick();
        settle(100);
    }

    /** Pairs the device by its PIN and declines saving the PIN; returns the screen the setup goes on with. */
    private Activity pairAdmin(String name) {
        // The master PIN given for every device in devices(), so this pairing succeeds and makes
        // the phone the device's first user.
        pair(name, "12345678");
        until(SavePinActivity.class).findViewById(R.id.no_button).performClick();
        settle(200);
        // For a Solo this is the naming screen the first test fills in; callers that do not need
        // it ignore it.
        return follow();
    }

    /** Settings' device list → a stored device in range → its details screen. */
    private Activity details(String name, Class<?> type) {
        // A fresh list screen each call; the 2.5 s settle gives it time to fill with stored
        // devices and to see which are in range before a row is tapped.
        Activity select = Robolectric.buildActivity(SelectDeviceActivity.class, new Intent(app, SelectDeviceActivity.class)).setup().get();
        settle(2500);
        // The stored devices' list, unlike pair(), which picks from the nearby list.
        tap(select.findViewById(R.id.my_devices_listview), name);
        return until(type);
    }

    /** Taps the list's row that shows the text, as drawn by its adapter. */
    private static void tap(ListView list, String text) {
        String rows = "";
        for (int p = 0; p < list.getAdapter().getCount(); p++) {
            // Rows are built from the adapter, not read from the ListView's children, so a row the
            // list has not laid out is still found.
            View row = list.getAdapter().getView(p, null, list);
            if (texts(row).contains(text)) {
                list.performItemClick(row, p, p);
                return;
            }
            // Collected only to make the failure message show every row's text.
            rows += texts(row);
        }
        throw new AssertionError(text + " not in " + rows);
    }

    @Test
    public void pairsSoloDoryAndLinkAsAdministratorAfterAWrongPin() {
        signIn();
        // A PIN that differs from the configured 12345678, so pairing must fail with the wrong-PIN
        // dialog.
        pair("Dory 2002", "11111111");
        waitDialog(app.getString(R.string.devicepairing_wrong_pin));
        // A refused pairing must not leave a user on the device.
        assertTrue(SimulatedDevices.find(2002).getUsers().isEmpty());

        // The Solo's first screen after the declined PIN save is the naming screen the next lines
        // fill in.
        Activity name = pairAdmin("Solo 1001");
        type(name, R.id.name_edittext, "Cancello");
        name.findViewById(R.id.set_button).performClick();
        until(HelpCopyActivity.class);
        assertEquals("Cancello", SimulatedDevices.find(1001).getName());
        assertTrue(SimulatedDevices.find(1001).getUsers().get(0).isAdmin());
        assertEquals(SecurityData.UserType.Admin, DeviceStore.get().getBySerial(1001).getSecurityData().getUserType());
        // The cloud holds the new pairing's security data for serial 1001 once naming is done.
        assertTrue(hosts.cloud.state().toString().contains("\"deviceSerial\":1001"));

        pairAdmin("Dory 2002");
        pairAdmin("Link 3003");
        assertTrue(SimulatedDevices.find(2002).getUsers().get(0).isAdmin());
        assertTrue(SimulatedDevices.find(3003).getUsers().get(0).isAdmin());
        // Three, not four: the wrong-PIN attempt on the Dory stored nothing.
        assertEquals(3, DeviceStore.get().getDevices().size());
    }

    @Test
    public void showsDoryDetailsSetsItsOptionsCalibratesAndDeletesIt() {
        signIn();
        pairAdmin("Dory 2002");
        Activity details = details("Dory 2002", DeviceDoryDetailsActivity.class);
        assertTrue(texts(details), texts(details).contains("2002"));
        // Each option is written to the simulated device over the link, so the settles after these
        // clicks give the write time to land before it is checked.
        details.findViewById(R.id.check_left_mounted).performClick();
        settle(1500);
        assertTrue(((SimulatedDory) SimulatedDevices.find(2002)).isLeftMounted());

        details.findViewById(R.id.advanced_options_layout).performClick();
        Activity advanced = until(DeviceDoryAdvancedDetailsActivity.class);
        type(advanced, R.id.device_name_edittext, "Porta casa");
        advanced.findViewById(R.id.save_button).performClick();
        // A value of 3 is refused with the invalid-time dialog, and 10 is then accepted; which
        // values lie in range is decided by the app, not here.
        type(advanced, R.id.auto_unlocking_time_edittext, "3");
        advanced.findViewById(R.id.auto_unlocking_button).performClick();
        assertTrue(dialogText().contains(app.getString(R.string.devicedoryadvanceddetails_auto_unlocking_time_invalid)));
        answer(DialogInterface.BUTTON_POSITIVE);
        type(advanced, R.id.auto_unlocking_time_edittext, "10");
        advanced.findViewById(R.id.auto_unlocking_button).performClick();
        settle(1500);
        advanced.findViewById(R.id.daylight_saving_button).performClick();
        settle(1500);
        assertEquals("Porta casa", SimulatedDevices.find(2002).getName());
        assertTrue(hosts.cloud.state().toString().contains("\"name\":\"Porta casa\""));
        assertTrue(advanced.findViewById(R.id.auto_unlocking_button).isSelected());
        assertTrue(advanced.findViewById(R.id.daylight_saving_button).isSelected());

        // Calibration sets the locked and then the unlocked position; the simulated Dory reports
        // calibrated only after both.
        advanced.findViewById(R.id.calibrate_button).performClick();
        Activity calibration = until(DeviceDoryCalibrationActivity.class);
        calibration.findViewById(R.id.set_position_locked_button).performClick();
        settle(1500);
        calibration.findViewById(R.id.set_position_unlocked_button).performClick();
        settle(1500);
        assertTrue(((SimulatedDory) SimulatedDevices.find(2002)).isCalibrated());

        // Deleting needs a confirmation; afterwards the device is gone both from the local store
        // and from the cloud's securityData array.
        advanced.findViewById(R.id.delete_button).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        settle(500);
        assertNull(DeviceStore.get().getBySerial(2002));
        assertFalse(hosts.cloud.state().getAsJsonArray("securityData").toString().contains("2002"));
    }

    @Test
    public void retriesAutoOpeningWhenTheDoryIsBackInRange() {
        signIn();
        pairAdmin("Dory 2002");
        Activity details = details("Dory 2002", DeviceDoryDetailsActivity.class);
        details.findViewById(R.id.advanced_options_layout).performClick();
        Activity advanced = until(DeviceDoryAdvancedDetailsActivity.class);
        // Out of range, auto opening fails; after the silent retries the app asks, and Retry sends auto opening again.
        SimulatedDevices.find(2002).setInRange(false);
        // The device is out of range when this is sent, so the request fails and, after the app's
        // own retries, ends in the retry dialog awaited below.
        advanced.findViewById(R.id.auto_opening_button).performClick();
        waitDialog(app.getString(R.string.devicegateadvanceddetails_set_daylight_retry));
        // Back in range before Retry is pressed, so the resent request reaches the device and the
        // button ends up selected.
        SimulatedDevices.find(2002).setInRange(true);
        answer(DialogInterface.BUTTON_POSITIVE);
        settle(1500);
        assertTrue(advanced.findViewById(R.id.auto_opening_button).isSelected());
    }

    @Test
    public void changesThePinAfterAWrongCurrentOneAndSavesItOnTheCloud() {
        signIn();
        pairAdmin("Dory 2002");
        Activity advanced = details("Dory 2002", DeviceDoryDetailsActivity.class);
        advanced.findViewById(R.id.advanced_options_layout).performClick();
        advanced = until(DeviceDoryAdvancedDetailsActivity.class);
        advanced.findViewById(R.id.change_pin_button).performClick();
        // The screens ask for what they read: the device's current PIN, then the new one.
        Activity current = follow();
        // Title and visible texts together, lower-cased, so the check does not depend on where the
        // screen shows its prompt.
        String asked = (current.getTitle() + "\n" + texts(current)).toLowerCase();
        assertTrue(asked, asked.contains("current") && !asked.contains("new"));
        // A wrong current PIN: the change is refused with the communication-error dialog, and
        // Cancel leaves the device's master PIN at 12345678.
        keys(current, "11111111");
        Activity confirm = follow();
        assertTrue(texts(confirm), (confirm.getTitle() + "\n" + texts(confirm)).toLowerCase().contains("new"));
        keys(confirm, "87654321");
        waitDialog(app.getString(R.string.confirmchangepin_communication_error));
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(12345678, SimulatedDevices.find(2002).getMasterPin());

        advanced.findViewById(R.id.change_pin_button).performClick();
        // Second attempt, with the right current PIN and the same new one; follow() is called
        // straight after the click, since the next screen has already been started.
        keys(follow(), "12345678");
        keys(follow(), "87654321");
        waitDialog(app.getString(R.string.confirmchangepin_success));
        answer(DialogInterface.BUTTON_POSITIVE);
        // After success the app offers to save the new PIN: terms are accepted, an email is typed,
        // and Yes stores it on the device and on the cloud and closes the screen.
        Activity save = follow();
        save.findViewById(R.id.terms_button).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        type(save, R.id.email_pin_edittext, "mario@example.com");
        save.findViewById(R.id.yes_button).performClick();
        settle(1000);
        assertEquals(87654321, SimulatedDevices.find(2002).getMasterPin());
        assertTrue(save.isFinishing());
        assertTrue(hosts.cloud.state().toString().contains("\"devicePin\":87654321"));
    }

    @Test
    public void renamesChangesTheIconOfAndDeletesASoloChannel() {
        // The channel is prepared on the simulator before sign-in so that the Solo already reports
        // a cloned remote named Gate when it is paired.
        SimulatedSolo.Channel channel = ((SimulatedSolo) SimulatedDevices.find(1001)).getChannel(1);
        channel.remote = new SimulatedSolo.Remote(SimulatedSolo.RemoteKind.values()[0], 2, 1, 0, 0, 43392, false);
        channel.name = "Gate";
        channel.cloned = true;
        signIn();
        pairAdmin("Solo 1001");
        Activity details = details("Solo 1001", DeviceGateDetailsActivity.class);
        tap(details.findViewById(R.id.actions_listview), "Gate");
        Activity action = until(GateActionDetailsActivity.class);
        // "Go" is refused with the wrong-name dialog and no change is sent; the longer "Garage" is
        // then accepted and written to the channel.
        type(action, R.id.action_name_edittext, "Go");
        action.findViewById(R.id.save_button).performClick();
        assertTrue(dialogText().contains(app.getString(R.string.actiondetails_wrong_name)));
        answer(DialogInterface.BUTTON_POSITIVE);
        type(action, R.id.action_name_edittext, "Garage");
        action.findViewById(R.id.save_button).performClick();
        settle(1500);
        assertEquals("Garage", channel.name);

        action.findViewById(R.id.change_icon_imagebutton).performClick();
        Activity icons = follow();
        GridView grid = icons.findViewById(R.id.icon_gridview);
        // The third cell, position 2, is clicked; the assertion below expects it to be stored on
        // the channel as icon 3.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        settle(100);
        icons.findViewById(R.id.confirm_button).performClick();
        settle(1500);
        assertEquals(3, channel.icon);

        action.findViewById(R.id.delete_button).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        settle(1500);
        // Deleting the action clears the channel's cloned flag on the simulator.
        assertFalse(channel.cloned);
    }

    /**
     * The second phone, which receives the shares; PHONE from the base class is the administrator.
     */
    private static final String PHONE_B = "+393339876543";

    /**
     * Unlike signIn(), this only switches the Firebase user and the stored ControlUser; it
     * reinitialises neither stores nor the app configuration.
     */
    private void signInB() {
        FirebaseAuth.getInstance().signOut();
        PhoneAuthProvider.verifyPhoneNumber(PhoneAuthOptions.newBuilder(
                FirebaseAuth.getInstance()).setPhoneNumber(PHONE_B).setCallbacks(
                new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    @Override
                    public void onVerificationCompleted(PhoneAuthCredential credential) {
                    }

                    @Override
                    public void onVerificationFailed(com.google.firebase.FirebaseException e) {
                    }

                    @Override
                    public void onCodeSent(String id, PhoneAuthProvider.ForceResendingToken token) {
                        // The simulated Firebase hands out the code it last sent to the number, so
                        // the verification completes without user input.
                        FirebaseAuth.getInstance().signInWithCredential(
                                PhoneAuthProvider.getCredential(id, PhoneAuthProvider.lastCodeFor(PHONE_B)));
                    }
                }).build());
        settle(300);
        // If the sign-in has not finished within the 300 ms settle, getCurrentUser() is null here
        // and the test fails on this line.
        ControlUser user = ControlUser.fromFirebaseUser(
                FirebaseAuth.getInstance().getCurrentUser(), "+39");
        user.setUid(FirebaseAuth.getInstance().getCurrentUser().getUid());
        ControlUserStore.get().setUser(user);
    }

    /** A share of the device for phone B, made as ShareDetailsActivity's CreateSharesTask makes it. */
    private void share(ControlDevice solo) {
        // The token starts one day ago and lasts 24 × 30 = 720 hours; it is signed for the
        // administrator's user ID on this device.
        ShareToken token = new ShareToken(ShareToken.ShareType.User,
                ShareToken.generateId(), solo.getSerial(), (byte) 0xFF, (byte) 0x7F, new byte[]{-1, -1, -1, -1, -1, -1}, 1,
                DateTime.now().minusDays(1), 24 * 30, solo.getSecurityData().getUserID());
        Share share = new Share();
        share.setStartDate(token.getStartDate());
        // 720 − 24 = 696 hours after the start, so the share expires 29 days after its start, 28
        // days from now.
        share.setExpirationDate(token.getStartDate().plusHours(token.getDurationHours() - 24));
        share.setDeviceSerial(solo.getSerial());
        share.setShareTokenRaw(token.toByteArray());
        // The creator is whoever is signed in when this runs; the test calls it while the
        // administrator is signed in.
        share.setCreatorUid(ControlUserStore.get().getUser().getUid());
        share.setDestinationPhoneNumber(PHONE_B);
        AtomicReference<Boolean> done = new AtomicReference<>();
        NetworkController.get().createShare(share, new NetworkController.OnResultNetworkListener<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                done.set(result);
            }

            @Override
            public void onError() {
                throw new AssertionError();
            }
        });
        // Up to 100 × 50 ms for the cloud's answer; if none comes, the method returns without
        // failing.
        for (int i = 0; i < 100 && done.get() == null; i++) settle(50);
    }

    /** Phone B's new shares, as MainActivity loads them. */
    private List<Share> shares() {
        // Returns null if no answer arrives within about 5 s, and fails from inside the callback
        // if the cloud reports an error.
        AtomicReference<List<Share>> got = new AtomicReference<>();
        ShareManager.refreshShares(app, new ShareManager.ShareListCallback() {
            @Override
            public void onShares(List<Share> result) {
                got.set(result);
            }

            @Override
            public void onError() {
                throw new AssertionError();
            }
        });
        for (int i = 0; i < 100 && got.get() == null; i++) settle(50);
        return got.get();
    }

    private Activity insertToken(Share share) {
        // Opens the screen the way a received share opens it, with the share passed as an extra.
        return Robolectric.buildActivity(InsertTokenActivity.class,
                new Intent(app, InsertTokenActivity.class)
                        .putExtra(InsertTokenActivity.EXTRA_SHARE_DATA, share)).setup().get();
    }

    @Test
    public void installsAndRejectsSharesThenTheAdministratorDeletesTheUsers() {
        signIn();
        pairAdmin("Solo 1001");
        pairAdmin("Dory 2002");
        ControlDevice soloA = DeviceStore.get().getBySerial(1001);
        ControlDevice doryA = DeviceStore.get().getBySerial(2002);
        // Both shares are made as the administrator, before the switch to phone B.
        share(doryA);
        share(soloA);

        signInB();
        AtomicReference<Object> made = new AtomicReference<>();
        // B must exist as a user on the cloud before the shares addressed to B's number can be
        // listed for B.
        NetworkController.get().createUpdateUser(ControlUserStore.get().getUser(), new NetworkController.OnResultNetworkListener<ControlUser>() {
            @Override
            public void onSuccess(ControlUser result) {
                made.set(result);
            }

            @Override
            public void onError() {
                throw new AssertionError();
            }
        });
        for (int i = 0; i < 100 && made.get() == null; i++) settle(50);
        // The same app instance now plays B's phone, so A's pairings are dropped from the local
        // store; otherwise B would already hold both devices.
        DeviceStore.get().remove(app, soloA);
        DeviceStore.get().remove(app, doryA);
        List<Share> received = shares();
        assertEquals(2, received.size());
        // The cloud's order of the two shares is not fixed, so the Dory's share is picked by
        // serial.
        Activity reject = insertToken(received.get(received.get(0).getDeviceSerial() == 2002 ? 0 : 1));
        Shadows.shadowOf(reject).clickMenuItem(R.id.action_reject_share);
        answer(DialogInterface.BUTTON_POSITIVE);
        waitDialog(app.getString(R.string.inserttoken_reject_completed));
        // After the rejection only the Solo's share is left for B.
        received = shares();
        assertEquals(1001, received.get(0).getDeviceSerial());

        Activity install = insertToken(received.get(0));
        install.findViewById(R.id.next_button).performClick();
        until(DevicePairingActivity.class);
        // The pairing screen installs the share in the background; this waits until the Solo is
        // stored on B's side, then lets it finish.
        for (int i = 0; i < 100 && DeviceStore.get().getBySerial(1001) == null; i++) settle(100);
        settle(1000);
        assertEquals(SecurityData.UserType.User, DeviceStore.get().getBySerial(1001).getSecurityData().getUserType());
        // Two users on the Solo: the administrator and B.
        assertEquals(2, SimulatedDevices.find(1001).getUsers().size());
        assertEquals(0, shares().size());

        // signIn() resets the DeviceStore singleton and reinitialises the stores, so the app is
        // back on A's account.
        signIn();
        // Puts back A's administrator pairing for serial 1001, since B's installation stored a
        // User pairing for it.
        DeviceStore.get().addOrUpdate(app, soloA);
        Activity users = Robolectric.buildActivity(UsersListActivity.class,
                new Intent(app, UsersListActivity.class).putExtra(DeviceActivity.ARG_CONTROL_DEVICE, soloA)).setup().get();
        ListView list = users.findViewById(R.id.listview);
        // Waits until the list shows both users, A and B, before tapping one.
        for (int i = 0; i < 100 && list.getAdapter().getCount() < 2; i++) settle(100);
        tap(list, PHONE_B);
        Activity user = until(UserDetailsActivity.class);
        user.findViewById(R.id.delete_button).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        settle(1500);
        // Only B is removed from the device's users; the assertion below still finds B's number in
        // the cloud state.
        assertEquals(1, SimulatedDevices.find(1001).getUsers().size());
        assertTrue(hosts.cloud.state().toString().contains(PHONE_B));

        // Deleting the administrator goes through DeleteAdminActivity, which asks for the device's
        // master PIN before the last user is removed.
        tap(list, PHONE);
        user = until(UserDetailsActivity.class);
        user.findViewById(R.id.delete_button).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        keys(until(DeleteAdminActivity.class), "12345678");
        settle(1500);
        assertTrue(SimulatedDevices.find(1001).getUsers().isEmpty());
    }
}
