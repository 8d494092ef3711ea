/*
 * Tests for copying a remote control into a simulated Solo's channel and for linking a channel
 * with a TAC receiver. copyUntilPress signs in, pairs Solo 1001 and walks its first setup screens
 * up to where the Solo waits for a remote. press then plays that remote into the Solo. Which
 * remote kind is pressed decides the next screen: test, error or receiver guide. The tests follow
 * those screens to naming, icon and home, then check the simulated channels' cloned and linked
 * flags, names and openings counters.
 */
package it.cybenex.app.and.jobs;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import host.ble.SimulatedDevices;
import host.ble.SimulatedSolo;
import host.ble.SimulatedSolo.Remote;
import host.ble.SimulatedSolo.RemoteKind;

import android.content.Intent;

import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.model.DeviceSolo;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.DeviceActivity;
import it.cybenex.app.and.ui.DeviceGateDetailsActivity;
import it.cybenex.app.and.ui.GateActionDetailsActivity;
import it.cybenex.app.and.ui.MainActivity;
import it.cybenex.app.and.ui.copy.PositionRemoteActivity;
import it.cybenex.app.and.ui.copy.ReceiverGuideActivity;
import it.cybenex.app.and.ui.copy.RemoteCopyErrorActivity;
import it.cybenex.app.and.ui.copy.TestRemoteCopyActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Copy a remote control into a Solo channel, link a channel with a TAC receiver. */
public class CopyJobsTest extends DeviceJobTest {

    @Override
    protected String devices() {
        // One Solo, serial 1001 with code 12345678, the pair that copyUntilPress uses.
        return "Solo:1001:12345678";
    }

    private static Remote remote(RemoteKind kind) {
        // Every remote the tests press has the same values and differs only in kind. The 5 and 1
        // reappear as the "/manuals/5/1" ending of the receiver guide address.
        return new Remote(kind, 5, 1, 1, 2, 43392, true);
    }

    /** Presses the remote once the Solo's copy waits for it, as a user does after the screen asks. */
    private void press(SimulatedSolo solo, Remote remote) {
        // Polls every 100 ms, up to 50 times (5 s). The press then happens whether or not the Solo
        // is waiting.
        for (int i = 0; i < 50 && !solo.waitsForPress(); i++) {
            settle(100);
        }
        solo.pressRemote(remote);
    }

    /** A new Solo: pairing, then the copy its first setup starts, up to the press of the remote. */
    private Activity copyUntilPress(SimulatedSolo solo) {
        signIn();
        pair("Solo 1001", "12345678");
        // Declines the screen after pairing, names the gate "Gate", then goes through set, start
        // and start. The last screen reached is the one where the Solo waits.
        Activity a = tap(await(8000), R.id.no_button, 2000);
        ((EditText) a.findViewById(R.id.name_edittext)).setText("Gate");
        a = tap(tap(a, R.id.set_button, 3000), R.id.start_button, 1000);
        return tap(a, R.id.start_button, 3000);
    }

    /** A copy, then the new home page opens the gate, also once the Solo lost its date; a Solo that lost its users is paired no more. */
    @Test
    public void copiesAnAlsRemoteIntoANewSoloThenOpensItFromHome() {
        SimulatedSolo solo = (SimulatedSolo) SimulatedDevices.find(1001);
        copyUntilPress(solo);
        press(solo, remote(RemoteKind.ALS));
        Activity als = await(3000);
        // Starting from the screen after the ALS press leads to the copy test screen, found by the
        // following wait.
        Activity test = tap(als, R.id.start_button, 1000);
        test = await(4000);
        assertTrue(test instanceof TestRemoteCopyActivity);
        test.findViewById(R.id.open_imageview).performClick();
        settle(2000);
        // The test screen's open button reaches channel 0 of the Solo once.
        assertEquals(1, solo.getChannel(0).openings);
        Activity name = tap(tap(test, R.id.test_done_button, 1000), R.id.yes_button, 2000);
        name.findViewById(R.id.set_button).performClick();
        settle(200);
        // Saving an empty name is refused with the "Enter a name." dialog.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Enter a name."));
        ShadowDialog.getLatestDialog().dismiss();
        ((EditText) name.findViewById(R.id.name_edittext)).setText("Home gate");
        Activity icon = tap(name, R.id.set_button, 3000);
        Activity main = tap(icon, R.id.set_button, 3000);
        assertTrue(main instanceof MainActivity);
        SimulatedSolo.Channel channel = solo.getChannel(0);
        assertTrue(channel.cloned);
        assertEquals(RemoteKind.ALS, channel.remote.kind);
        assertEquals("Home gate", channel.name);

        // From the home page, channel 0's openings rise from 1 to 2. stopClock makes the Solo lose
        // its date, yet the third opening still works.
        settle(1500);
        android.view.View gate = main.findViewById(R.id.gate_imagebutton).findViewById(R.id.open_close_imagebutton);
        gate.performClick();
        for (int i = 0; i < 50 && channel.openings < 2; i++) settle(100);
        solo.stopClock();
        gate.performClick();
        for (int i = 0; i < 80 && channel.openings < 3; i++) settle(100);
        assertEquals(3, channel.openings);
        // The opening that found the clock stopped also set it again, to within a minute of now.
        assertTrue(Math.abs(solo.getDate() - System.currentTimeMillis() / 1000) < 60);
        // A Solo that forgot its users answers the next opening with the pairing dialog.
        // Confirming it removes the device from the store.
        solo.forgetUsers();
        gate.performClick();
        for (int i = 0; i < 80 && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()); i++) settle(100);
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(app.getString(R.string.need_pairing_message)));
        // android.R.id.button1 is the dialog's positive button.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        settle(500);
        assertEquals(null, DeviceStore.get().getBySerial(1001));
    }

    @Test
    public void retriesAFailedCopyThenFollowsTheReceiverGuide() {
        SimulatedSolo solo = (SimulatedSolo) SimulatedDevices.find(1001);
        copyUntilPress(solo);
        press(solo, remote(RemoteKind.ROLLING));
        // The first rolling press leads on. The second press the next screen asks for ends on the
        // copy error screen.
        Activity again = tap(await(3000), R.id.next_button, 3000);
        press(solo, remote(RemoteKind.ROLLING));
        Activity error = await(3000);
        assertTrue(error instanceof RemoteCopyErrorActivity);
        assertTrue(texts(error).contains("The second press was not received."));
        // Retry goes back to the positioning screen for a fresh copy.
        Activity position = tap(error, R.id.retry_button, 1000);
        assertTrue(position instanceof PositionRemoteActivity);
        tap(position, R.id.start_button, 3000);
        // A manual remote leads to the receiver guide, whose address ends with the remote's 5 and
        // 1.
        press(solo, remote(RemoteKind.MANUAL));
        Activity guide = await(3000);
        assertTrue(guide instanceof ReceiverGuideActivity);
        assertTrue(Shadows.shadowOf((WebView) guide.findViewById(R.id.webview)).getLastLoadedUrl().endsWith("/manuals/5/1"));
        assertTrue(tap(guide, R.id.next_button, 2000) instanceof TestRemoteCopyActivity);
        assertTrue(solo.getChannel(0).cloned);
    }

    /** Link with a TAC receiver on channel 2: from the copy menu of the free channel, then from its details (refused once while away from the Solo); channel 1 untouched. */
    @Test
    public void linksChannel2WithTheTacReceiverFromTheCopyMenuAndItsDetails() {
        SimulatedSolo solo = (SimulatedSolo) SimulatedDevices.find(1001);
        copyUntilPress(solo);
        press(solo, remote(RemoteKind.FIXED));
        // A fixed remote goes straight to the test screen, then naming as "Home gate" and the icon
        // screen, which leaves channel 1 in use.
        Activity name = tap(tap(await(3000), R.id.test_done_button, 1000), R.id.yes_button, 2000);
        ((EditText) name.findViewById(R.id.name_edittext)).setText("Home gate");
        tap(tap(name, R.id.set_button, 3000), R.id.set_button, 3000);
        // the Solo's details screen: the free channel 2 opens the copy, whose menu links it
        Activity details = Robolectric.buildActivity(DeviceGateDetailsActivity.class, new Intent(app, DeviceGateDetailsActivity.class)
                .putExtra(DeviceActivity.ARG_CONTROL_DEVICE, DeviceStore.get().getBySerial(1001))).setup().get();
        ListView channels = details.findViewById(R.id.actions_listview);
        // Position 1 is the Solo's second channel, still free, so its tap opens the copy.
        channels.performItemClick(null, 1, 1);
        Activity position = follow();
        position.onOptionsItemSelected(Shadows.shadowOf(position).getOptionsMenu().findItem(R.id.action_link_tac));
        Activity tac = follow();
        WebView guide = tac.findViewById(R.id.webview);
        Shadows.shadowOf(guide).getWebViewClient().shouldOverrideUrlLoading(guide, "inapp://linktac");
        settle(2000);
        assertTrue(solo.getChannel(1).linkedToReceiver);
        name = tap(tap(tap(tac, R.id.next_button, 1000), R.id.test_done_button, 1000), R.id.yes_button, 2000);
        ((EditText) name.findViewById(R.id.name_edittext)).setText("Garage");
        tap(tap(name, R.id.set_button, 3000), R.id.set_button, 3000);
        assertEquals("Garage", solo.getChannel(1).name);

        // its details: the link made again (the Solo's flag reset to see it), tapped first away from the Solo, then retried; a test opening
        solo.getChannel(1).linkedToReceiver = false;
        DeviceSolo gate = (DeviceSolo) DeviceStore.get().getBySerial(1001);
        details = Robolectric.buildActivity(GateActionDetailsActivity.class, new Intent(app, GateActionDetailsActivity.class)
                .putExtra(DeviceActivity.ARG_CONTROL_DEVICE, gate).putExtra("extra_action", gate.getActions().get(1))).setup().get();
        assertTrue(details.findViewById(R.id.tac_link_button).isShown());
        tac = tap(details, R.id.tac_link_button, 1000);
        guide = tac.findViewById(R.id.webview);
        // With the Solo out of range the link fails. The wait runs up to 150 × 100 ms (15 s) for
        // the "Could not link" dialog.
        solo.setInRange(false);
        Shadows.shadowOf(guide).getWebViewClient().shouldOverrideUrlLoading(guide, "inapp://linktac");
        for (int i = 0; i < 150 && !texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Could not link"); i++) settle(100);
        assertTrue(!solo.getChannel(1).linkedToReceiver);
        solo.setInRange(true);
        // Once the Solo is back in range, the dialog's positive button makes the link again.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        settle(3000);
        assertTrue(solo.getChannel(1).linkedToReceiver);
        // The guide's open address performs one test opening on channel 2.
        Shadows.shadowOf(guide).getWebViewClient().shouldOverrideUrlLoading(guide, "inapp://opengate");
        settle(2000);
        assertEquals(1, solo.getChannel(1).openings);
        tac.findViewById(R.id.next_button).performClick();
        assertTrue(tac.isFinishing());
        // Channel 1 keeps its name, no link and no openings after all work on channel 2.
        assertEquals("Home gate", solo.getChannel(0).name);
        assertTrue(!solo.getChannel(0).linkedToReceiver && solo.getChannel(0).openings == 0);
    }
}
