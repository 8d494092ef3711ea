/*
 * Drives the app under Robolectric to check its notifications: the proximity notification switched
 * from the settings screen, and the pushes for shares, Link state and installer messages. Each
 * test builds its scene with the inherited helpers (installed, signIn, solo, link, share), waits
 * for background work with settle or await, then reads what the NotificationManager shadow holds.
 * Notifications are looked up by fixed ids: 0 for proximity, 355 for shares, 412 for the Link and
 * 214 for installer messages. A later push under the same id replaces the earlier one, so
 * title(id) reads only the newest. The push test switches the FirebaseAuth user between steps, so
 * each cloud call is made as whoever is signed in at that moment.
 */
package it.cybenex.app.and.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import com.google.firebase.auth.FirebaseAuth;

import host.Hosts;
import host.location.ShadowLocationServices;

import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.db.ShareStore;
import it.cybenex.app.and.helper.ShareManager;
import it.cybenex.app.and.location.LocationTracker;
import it.cybenex.app.and.model.ControlAction;
import it.cybenex.app.and.model.DeviceSolo;
import it.cybenex.app.and.model.Share;
import it.cybenex.app.and.network.NetworkController;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.MainActivity;
import it.cybenex.app.and.ui.SettingsActivity;
import it.cybenex.app.and.ui.pairing.GetDeviceAddressActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The proximity notification with the gates' shortcuts, and the pushes shown. */
public class NotificationJobsTest extends SharedAccessJobTest {

    /**
     * Alice's number signs her in and is also the destination of Bob's share, which is how that
     * share reaches her phone.
     */
    private static final String ALICE = "+393331111111";

    /**
     * Shadow of the system NotificationManager, which lets the test read whatever notification is
     * currently posted under each id.
     */
    private ShadowNotificationManager notifications() {
        return Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Returns null when nothing is posted under the id, so absence can be asserted; with an id in
     * use, the title of the newest notification is returned.
     */
    private String title(int id) {
        Notification notification = notifications().getNotification(id);
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void proximityNotificationSwitchedOnAndOffInSettings() throws Exception {
        installed();
        signIn("alice@example.com", ALICE, "Alice");
        DeviceSolo home = solo(1001, "Home gate", 1, 1);
        DeviceSolo garage = solo(1002, "Garage", 1, 1);
        // The rename keeps the garage's first action apart from the home gate's second action,
        // also named Garage, in the shortcut slots.
        garage.getActions().get(0).setName("Garage door");
        for (DeviceSolo solo : new DeviceSolo[]{home, garage}) { // where they were opened
            // Both devices get one position, so a single move near it brings both into range
            // together.
            solo.setLatitude(45.46);
            solo.setLongitude(9.19);
            DeviceStore.get().addOrUpdate(app, solo);
        }
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup().get();
        View button = settings.findViewById(R.id.settings_notification_button);

        // The phone's location is off: the app asks for it and stays off.
        Shadows.shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        // With location off, the click shows a dialog instead of switching on; declining must
        // leave the button unselected and the tracker disabled.
        button.performClick();
        assertFalse(dialog().isEmpty());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(button.isSelected());
        assertFalse(LocationTracker.getInstance(app).isEnabled());

        Shadows.shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        button.performClick();
        // Only with location on does the same click both select the button and enable the tracker.
        assertTrue(button.isSelected() && LocationTracker.getInstance(app).isEnabled());
        // The phone comes to the gates: Play services tells GeofenceService.
        ShadowLocationServices.moveTo(45.4601, 9.1901);
        // Runs the services started by the location event; one of them posts notification 0.
        Hosts.runStartedServices();
        Notification near = notifications().getNotification(0);
        assertEquals("1ControlNear", near.getChannelId());
        // Inflates the notification's remote views so the shortcut slot texts can be read like
        // ordinary views.
        View shortcuts = near.contentView.apply(app, null);
        // Each texts() result ends in a newline; the slots hold the home's two actions, then the
        // garage's renamed action and its second one.
        assertEquals("Main gate\nGarage\nGarage door\nGarage\n", texts(shortcuts.findViewById(R.id.name1_textview)) + texts(shortcuts.findViewById(R.id.name2_textview))
                + texts(shortcuts.findViewById(R.id.name3_textview)) + texts(shortcuts.findViewById(R.id.name4_textview)));
        // The third slot's tap opens the app on that channel, whose page opens it.
        Intent shortcut = new Intent(app, MainActivity.class).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // FLAG_NO_CREATE returns the pending intent already registered with request code 3, or
        // null if none exists, so it finds the third slot's intent without making one.
        PendingIntent third = PendingIntent.getActivity(app, 3, shortcut, PendingIntent.FLAG_NO_CREATE);
        assertEquals("Garage door", ((ControlAction) Shadows.shadowOf(third).getSavedIntent().getSerializableExtra("ACTION_SHORTCUT")).getName());
        third.send();
        // Sending the pending intent leaves its intent as the next started activity, which is then
        // built and set up like a launch.
        ActivityController<MainActivity> shown = Robolectric.buildActivity(MainActivity.class, Shadows.shadowOf(app).getNextStartedActivity()).setup();
        ViewPager2 pager = shown.get().findViewById(R.id.viewpager);
        settle(600);
        // Index 2 is the third page, the one for the tapped channel.
        assertEquals(2, pager.getCurrentItem());
        Intent opened = Shadows.shadowOf(app).getNextStartedActivity(); // opening a gate with no address yet asks for it
        assertEquals(GetDeviceAddressActivity.class.getName(), opened.getComponent().getClassName());
        // Paused and resumed, the app neither opens that channel again nor goes back to it.
        pager.setCurrentItem(0);
        // A pause and resume must not make the app act on the shortcut a second time.
        shown.pause().resume();
        settle(600);
        // Drains every activity started since; filterEquals compares action, data, type, class and
        // categories but ignores extras.
        for (Intent started; (started = Shadows.shadowOf(app).getNextStartedActivity()) != null; ) {
            assertFalse("opened again: " + started, started.filterEquals(opened));
        }
        assertEquals(0, pager.getCurrentItem());

        // A second click switches proximity off and removes notification 0.
        button.performClick();
        assertFalse(button.isSelected() || LocationTracker.getInstance(app).isEnabled());
        assertNull(notifications().getNotification(0));
    }

    @Test
    public void pushesOfSharesInstallerAndLink() {
        // The returned configuration is where the installer's message is added at the end.
        long config = installed();
        signIn("bob@example.com", "+393339999999", "Bob");
        DeviceSolo bobs = solo(2001, "Bob's gate", 1, 1);
        // Alice signs in last, so the app belongs to her while Bob's gate and account already
        // exist.
        signIn("alice@example.com", ALICE, "Alice");
        solo(1001, "Home gate", 1, 1);
        link(3003, 1001);

        // Bob shares his gate with Alice; her phone loads it, then Bob deletes it.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("bob@example.com", "password1");
        share(bobs, ALICE);
        DeviceStore.get().remove(app, bobs);
        settle(100);
        // The deleted-share push below replaces this one under the same id 355.
        assertEquals(app.getString(R.string.share_added_notification_title), title(355));
        FirebaseAuth.getInstance().signInWithEmailAndPassword("alice@example.com", "password1");
        AtomicReference<List<Share>> received = new AtomicReference<>();
        // Fetched as Alice to learn the new share's id; onError does nothing, so on failure
        // received stays unset.
        ShareManager.refreshShares(app, new ShareManager.ShareListCallback() {
            @Override
            public void onShares(List<Share> shares) {
                received.set(shares);
            }

            @Override
            public void onError() {
            }
        });
        long id = await(received).get(0).getId();
        FirebaseAuth.getInstance().signInWithEmailAndPassword("bob@example.com", "password1");
        AtomicReference<Object> deleted = new AtomicReference<>();
        // The delete is made as Bob, the share's owner.
        NetworkController.get().deleteShare(id, listener(deleted::set));
        await(deleted);
        settle(100);
        assertEquals(app.getString(R.string.share_deleted_notification_title), title(355));
        // Handling the delete push also empties Alice's list of new shares.
        assertTrue(ShareStore.get().getSharesNew().isEmpty());

        // Alice opens through her Link; the Link goes off and on line.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("alice@example.com", "password1");
        AtomicReference<NetworkController.LinkOpenResult> opened = new AtomicReference<>();
        // Link 3003 and device 1001 are the pair linked during setup.
        NetworkController.get().openLinkDevice(3003, 1001, "Solo", 0, listener(opened::set));
        assertEquals(NetworkController.LinkOpenResult.Success, await(opened));
        settle(100);
        // Id 412 is reused by the Link pushes: success, offline and online each replace the
        // previous title.
        assertEquals(String.format(app.getString(R.string.linkopenclosenotification_success_title), "Main gate"), title(412));
        hosts.cloud.setLinkOnline(3003, false);
        settle(100);
        // Flipping the Link's state in the simulated cloud makes it push the change.
        assertEquals(String.format(app.getString(R.string.linkofflinenotification_title), "Link 3003"), title(412));
        hosts.cloud.setLinkOnline(3003, true);
        settle(100);
        assertEquals(String.format(app.getString(R.string.linkonlinenotification_title), "Link 3003"), title(412));

        // The installer's message.
        hosts.cloud.addOpenAppMessage(config, "Holiday closing", "Closed on the 24th", "<p>Closed</p>");
        settle(100);
        assertEquals("Holiday closing", title(214));
        assertEquals("OpenMessage", notifications().getNotification(214).getChannelId());
    }
}
