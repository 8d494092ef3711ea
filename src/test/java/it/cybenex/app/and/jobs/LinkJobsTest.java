/*
 * Runs Link jobs under Robolectric on a simulated Link 3003, with a Solo 1001 and a Dory 2002 in
 * reach. Screens are driven through the DeviceJobTest helpers (tap, await, pick, follow, hurry,
 * enterPin, texts). The app's multi-second Link steps are passed with hurried() and until(), which
 * repeat rounds of settling and hurry() and stop early once a screen starts or a dialog shows the
 * awaited text. The three tests cover adding devices to a Link and managing them, setting up a new
 * Link's Wi-Fi, and connecting a relay board.
 */
package it.cybenex.app.and.jobs;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import host.ble.SimulatedDevices;
import host.ble.SimulatedLink;

import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.model.link.DeviceLink;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.DeviceActivity;
import it.cybenex.app.and.ui.DeviceLinkDetailsActivity;
import it.cybenex.app.and.ui.MainActivity;
import it.cybenex.app.and.ui.link.AddDeviceToLinkActivity;
import it.cybenex.app.and.ui.link.AddLinkActivity;
import it.cybenex.app.and.ui.link.CheckDeviceSignalActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A Link's Wi-Fi, devices on a Link, a relay board on a Link. */
public class LinkJobsTest extends DeviceJobTest {

    @Override
    protected String devices() {
        // The serial 3003 is the one find() and DeviceStore.getBySerial use for the Link.
        return "Link:3003:12345678,Solo:1001:12345678,Dory:2002:12345678";
    }

    /** A new Link, already on the Wi-Fi, paired as administrator: its first setup shows the screen that adds devices to it. */
    private Activity newLink() {
        ((SimulatedLink) SimulatedDevices.find(3003)).joinWifi("Home", "secret123");
        signIn();
        pair("Link 3003", "12345678");
        // Declining the offer on the first screen after pairing leads to the next step of the
        // Link's first setup.
        tap(await(8000), R.id.no_button, 2000);
        return await(8000);
    }

    /** Picks the device on the Link's add screen; returns the adding screen. */
    private Activity addToLink(Activity addScreen, String name, String pin) {
        // The device row is picked from the nearby list by its shown name.
        Activity adding = pick(addScreen, R.id.nearby_devices_listview, name);
        givePin(adding, pin);
        return adding;
    }

    /** The adding screen's PIN step; the Link's search and pairing follow. */
    private void givePin(Activity adding, String pin) {
        Activity pinScreen = tap(adding, R.id.add_device_button, 1000);
        enterPin(pinScreen, pin);
        // The PIN screen is a separate activity, and its result is handed back by hand to the
        // adding screen. Here it is matched by the intent that started the PIN screen.
        Shadows.shadowOf(adding).receiveResult(pinScreen.getIntent(), Shadows.shadowOf(pinScreen).getResultCode(),
                Shadows.shadowOf(pinScreen).getResultIntent());
    }

    /** Lets the app's background waits pass (the Link's own steps take a second) until it starts its next screen. */
    private Activity hurried() {
        // Peeking leaves the started intent queued for follow(). follow() runs even if 15 rounds
        // (about 18 seconds) pass with none.
        for (int i = 0; i < 15 && Shadows.shadowOf(app).peekNextStartedActivity() == null; i++) {
            settle(1200);
            hurry();
        }
        return follow();
    }

    private static boolean dialogShown() {
        // Before any dialog, the latest dialog is null, and once dismissed it no longer counts as
        // shown.
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }

    /** Lets the app's background waits pass until a dialog with the text shows; returns the dialog's texts. */
    private String until(String text) {
        // Stops when the showing dialog contains the text, or after 15 rounds, then returns and
        // dismisses whatever the latest dialog says.
        for (int i = 0; i < 15 && !(dialogShown() && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text)); i++) {
            settle(1200);
            hurry();
        }
        return dialogText();
    }

    private static String dialogText() {
        String text = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Dismissing leaves no stale dialog showing for the next wait.
        ShadowDialog.getLatestDialog().dismiss();
        return text;
    }

    private Activity linkDetails() {
        // The Link's record is read from the store at each call, so a fresh details screen
        // reflects devices added since.
        return Robolectric.buildActivity(DeviceLinkDetailsActivity.class, new Intent(app, DeviceLinkDetailsActivity.class)
                .putExtra(DeviceActivity.ARG_CONTROL_DEVICE, DeviceStore.get().getBySerial(3003))).setup().get();
    }

    @Test
    public void addsASoloAndADoryChecksThemAndRemovesOne() {
        SimulatedLink link = (SimulatedLink) SimulatedDevices.find(3003);
        addToLink(newLink(), "Solo 1001", "12345678");
        assertTrue(hurried() instanceof AddLinkActivity);
        // The Dory is added from the Link's details screen, this time with the wrong PIN,
        // 11111111.
        Activity adding = addToLink(tap(linkDetails(), R.id.add_device_button, 1000), "Dory 2002", "11111111");
        assertTrue(until("PIN").contains("Wrong PIN."));
        // The retry reuses the same adding screen with the right PIN.
        givePin(adding, "12345678");
        assertTrue(hurried() instanceof AddLinkActivity);
        assertEquals(2, link.getPaired().size());

        Activity details = linkDetails();
        Activity dory = pick(details, R.id.devices_listview, "Dory 2002");
        settle(100);
        ListView devices = details.findViewById(R.id.devices_listview); // both rows shown in full on the phone's screen
        assertEquals(2, devices.getChildCount());
        // The second row's bottom fits within the list's height, so both rows are fully visible.
        assertTrue(devices.getChildAt(1).getBottom() <= devices.getHeight());
        Activity signal = tap(dory, R.id.check_signal_layout, 1000);
        assertTrue(signal instanceof CheckDeviceSignalActivity);
        signal.findViewById(R.id.scan_button).performClick();
        assertTrue(until("signal").contains("Device 2002: good signal (-60 dBm)."));

        dory.findViewById(R.id.update_info_button).performClick();
        assertTrue(until("up to date").contains("The device information is up to date."));
        link.setInRange(false); // each try fails: after the automatic retries the user is asked
        dory.findViewById(R.id.update_info_button).performClick();
        assertTrue(until("Could not update").contains("Could not update the device information."));
        link.setInRange(true);

        dory.findViewById(R.id.delete_button).performClick();
        settle(200);
        // button1 is the dialog's positive button, which confirms the deletion.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        await(3000);
        assertEquals(1, link.getPaired().size());
        // Only the Solo, serial 1001, is left paired.
        assertEquals(1001, link.getPaired().get(0).serial);
    }

    @Test
    public void setsUpTheWifiOfANewLink() {
        SimulatedLink link = (SimulatedLink) SimulatedDevices.find(3003);
        signIn();
        pair("Link 3003", "12345678");
        Activity name = tap(await(8000), R.id.no_button, 2000);
        ((EditText) name.findViewById(R.id.name_edittext)).setText("Yard Link");
        Activity select = tap(name, R.id.set_button, 2000);
        settle(200);
        // the phone's scan finds Home (2.4 GHz) and Home-5G, which the Link can't use
        assertEquals(1, ((ListView) select.findViewById(R.id.wifi_listview)).getAdapter().getCount());
        Activity password = pick(select, R.id.wifi_listview, "Home");
        password.findViewById(R.id.connect_button).performClick();
        // An empty password is refused with a prompt before anything is sent to the Link.
        assertTrue(dialogText().contains("Enter the Wi-Fi password."));
        assertEquals("Wrong Wi-Fi password.", connect(password, "secret"));
        // The second try picks Home from the list again to open a fresh password screen.
        password = pick(select, R.id.wifi_listview, "Home");
        assertEquals("The Link is connected to the Wi-Fi.", connect(password, "secret123"));
        // The simulated Link holds the network it joined.
        assertEquals("Home", ReflectionHelpers.getField(link, "wifiName"));
        assertTrue(hurried() instanceof AddDeviceToLinkActivity);
    }

    /** Sends the password and waits for the Link to join; returns what the app says. */
    private String connect(Activity password, String text) {
        ((EditText) password.findViewById(R.id.password_textinput)).setText(text);
        password.findViewById(R.id.connect_button).performClick();
        settle(1500);
        hurry();
        // After the first 1.5 s, up to four more rounds run while the dialog still says
        // "connecting".
        for (int i = 0; i < 4 && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("connecting"); i++) {
            settle(1000);
            hurry();
        }
        settle(500);
        String shown = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // Returns only the first line of the dialog's trimmed text, read before the positive
        // button closes it.
        return shown.trim().split("\n")[0];
    }

    @Test
    public void connectsARelayBoard() {
        SimulatedLink link = (SimulatedLink) SimulatedDevices.find(3003);
        Activity add = newLink();
        Shadows.shadowOf(add).clickMenuItem(R.id.action_rele_board);
        // The relay board menu item opens the relay screen, whose connect button leads to naming.
        Activity name = tap(follow(), R.id.connect_rele_button, 3000);
        ((EditText) name.findViewById(R.id.name_edittext)).setText("Go");
        name.findViewById(R.id.set_button).performClick();
        // "Go" is refused as a relay name with the app's wrong-name message.
        assertTrue(dialogText().contains(app.getString(R.string.relename_wrong_name)));
        ((EditText) name.findViewById(R.id.name_edittext)).setText("Garage door");
        Activity icon = tap(name, R.id.set_button, 3000);
        // Setting the icon ends the setup on the home screen.
        assertTrue(tap(icon, R.id.set_button, 3000) instanceof MainActivity);
        assertEquals(true, ReflectionHelpers.getField(link, "relayBoard"));
        assertEquals("Garage door", ReflectionHelpers.getField(link, "relayName"));
    }
}
