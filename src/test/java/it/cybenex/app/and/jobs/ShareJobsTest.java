/*
 * Walks share management end to end against the simulated cloud: shares for contacts and for a
 * typed number, a door unit, edits and deletes, the invitation link, access left by its receiver,
 * refused contacts permission and the access log by date. Most tests start from alice(), which
 * installs the app, adds two contacts and leaves Alice signed in with a Solo reached by a Link.
 * Screens are driven by clicking views and taking the next started activity with next(). Outcomes
 * are read from the cloud's JSON state through cloud() and fields(), and from dialogs through
 * shows(), which polls until the expected text appears. The cloud runs on its own port, so the
 * invitation link must carry the base URL in use.
 */
package it.cybenex.app.and.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.net.Uri;
import android.widget.DatePicker;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import it.cybenex.app.and.ControlApp;
import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.db.ShareStore;
import it.cybenex.app.and.helper.ShareLinkHelper;
import it.cybenex.app.and.model.AccessLog;
import it.cybenex.app.and.model.ActionDory;
import it.cybenex.app.and.model.DeviceDory;
import it.cybenex.app.and.model.DeviceType;
import it.cybenex.app.and.model.DeviceSolo;
import it.cybenex.app.and.model.link.ShareDeviceLink;
import it.cybenex.app.and.network.NetworkController;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.DeviceGateUserDetailsActivity;
import it.cybenex.app.and.ui.DeviceLinkUserDetailsActivity;
import it.cybenex.app.and.ui.MainActivity;
import it.cybenex.app.and.ui.SelectDeviceActivity;
import it.cybenex.app.and.ui.SharedOrNotActivity;
import it.cybenex.app.and.ui.log.LogActivity;
import it.cybenex.app.and.ui.log.SelectLogDeviceActivity;
import it.cybenex.app.and.ui.open.OpenActivity;
import it.cybenex.app.and.ui.open.WelcomeOpenActivity;
import it.cybenex.app.and.ui.share.ShareCreateActivity;
import it.cybenex.app.and.ui.share.ShareDetailsActivity;
import it.cybenex.app.and.ui.share.ShareHelpActivity;
import it.cybenex.app.and.ui.share.ShareInsertUserManuallyActivity;
import it.cybenex.app.and.ui.share.ShareLinkDetailsActivity;
import it.cybenex.app.and.ui.share.ShareListActivity;
import it.cybenex.app.and.ui.share.ShareSelectDeviceActivity;
import it.cybenex.app.and.ui.share.ShareSelectUserActivity;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;


/** Shares made, edited, deleted and sent; access received and left; the access log. */
public class ShareJobsTest extends SharedAccessJobTest {

    /**
     * Anna has an account, so her shares start as New; Marco has none, so his wait for him.
     */
    private static final String ALICE = "+393331111111", ANNA = "+393332222222", MARCO = "+393333333333";

    /**
     * Set by alice() and passed to share() by the tests that need an existing share.
     */
    private DeviceSolo gate;

    /** The cloud on a port of its own, not the one the app names by default: the invitation link must name the cloud in use. */
    @Override
    protected host.cloud.CloudServer cloud() throws java.io.IOException {
        // Port 0 lets the operating system pick a free port for the server.
        System.setProperty("cloud.port", "0");
        try {
            return super.cloud();
        } finally {
            // The finally block clears the property even if startup throws, so it affects only
            // this server.
            System.clearProperty("cloud.port");
        }
    }

    /** Alice, administrator of a Solo that a Link reaches; Anna uses the app, Marco not yet. */
    private void alice() {
        installed();
        // Both names become phone contacts, so the contact list offers them as rows 0 and 1.
        contacts("Anna", ANNA, "Marco", MARCO);
        signIn("anna@example.com", ANNA, "Anna");
        // Signing Alice in last makes her the app's user; Anna signed in first only so she has an
        // account.
        signIn("alice@example.com", ALICE, "Alice");
        gate = solo(1001, "Home gate", 1, 1);
        link(3003, 1001);
    }

    /**
     * Reads one named array, such as shares or shareDeviceLinks, from the simulated cloud's
     * current state.
     */
    private JsonArray cloud(String what) {
        return hosts.cloud.state().getAsJsonArray(what);
    }

    /**
     * Taps row 0 of the device picker, the Solo, and waits 300 ms for the share list to load.
     */
    private ShareListActivity shareList() {
        ShareSelectDeviceActivity devices = Robolectric.buildActivity(ShareSelectDeviceActivity.class,
                new Intent(app, ShareSelectDeviceActivity.class)).setup().get();
        tap(devices, R.id.listview, 0);
        ShareListActivity list = next(ShareListActivity.class);
        settle(300);
        return list;
    }

    /**
     * On a failed wait for the next screen, the dialog's text is added to the error, which usually
     * explains why.
     */
    private <T extends android.app.Activity> T click(android.app.Activity activity, int id, Class<T> next) {
        activity.findViewById(id).performClick();
        try {
            return next(next);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ", shows " + dialog());
        }
    }

    private static String text(android.app.Activity activity, int id) {
        return texts(activity.findViewById(id)).trim();
    }

    /** The values of the fields, e.g. "+39… New". */
    private static String fields(JsonElement json, String... names) {
        String values = "";
        for (String name : names) values += (values.isEmpty() ? "" : " ") + json.getAsJsonObject().get(name).getAsString();
        return values;
    }

    private void shows(int text) {
        // Polls up to 250 × 20 ms, five seconds, for the text, then asserts with the dialog
        // content as the failure message.
        for (int i = 0; i < 250 && !dialog().contains(app.getString(text)); i++) settle(20);
        assertTrue(dialog(), dialog().contains(app.getString(text)));
    }

    @Test
    public void createSharesForContactsAndThroughTheLinkForATypedNumber() {
        alice();
        shareList();
        // An empty share list first leads to the help screen, whose start button opens the user
        // picker.
        ShareSelectUserActivity users = click(next(ShareHelpActivity.class), R.id.start_button, ShareSelectUserActivity.class);
        settle(100);
        // Next with nobody picked must be refused with the no-contacts message.
        users.findViewById(R.id.next_button).performClick();
        shows(R.string.shareselectuser_error_no_contacts);
        press(DialogInterface.BUTTON_POSITIVE);
        tap(users, R.id.contacts_listview, 0);
        tap(users, R.id.contacts_listview, 1);
        // The create screen names both picked contacts, joined by a comma.
        ShareCreateActivity create = click(users, R.id.next_button, ShareCreateActivity.class);
        assertEquals("Anna, Marco", text(create, R.id.name_textview));
        // Next with no action picked must be refused with the no-actions message.
        create.findViewById(R.id.next_button).performClick();
        shows(R.string.sharecreate_error_no_actions);
        press(DialogInterface.BUTTON_POSITIVE);
        create.findViewById(R.id.action1_layout).performClick();
        ShareDetailsActivity details = click(create, R.id.next_button, ShareDetailsActivity.class);
        // No time slot set means the share has no time limits.
        assertEquals(app.getString(R.string.time_slot_no_times), text(details, R.id.times_textview));
        details.findViewById(R.id.next_button).performClick();
        shows(R.string.sharedetails_multi_shares_created);
        JsonArray shares = cloud("shares");
        // One share per contact: Anna's New, Marco's WaitingUser, in the order picked.
        assertEquals(2, shares.size());
        assertEquals(ANNA + " New", fields(shares.get(0), "destinationPhoneNumber", "state"));
        assertEquals(MARCO + " WaitingUser", fields(shares.get(1), "destinationPhoneNumber", "state"));

        // A number typed by hand, a wrong one first, shared through the Link.
        press(DialogInterface.BUTTON_POSITIVE);
        Shadows.shadowOf(click(shareList(), R.id.add_button, ShareSelectUserActivity.class)).clickMenuItem(R.id.action_insert_manually);
        ShareInsertUserManuallyActivity typed = next(ShareInsertUserManuallyActivity.class);
        ((EditText) typed.findViewById(R.id.prefix_edittext)).setText("39");
        ((EditText) typed.findViewById(R.id.number_edittext)).setText("3");
        typed.findViewById(R.id.register_button).performClick();
        shows(R.string.shareinsertusermanually_error_invalid_number);
        press(DialogInterface.BUTTON_POSITIVE);
        ((EditText) typed.findViewById(R.id.number_edittext)).setText("3335555555");
        typed.findViewById(R.id.register_button).performClick();
        // Confirms the dialog shown once the typed number is accepted.
        press(DialogInterface.BUTTON_POSITIVE);
        create = next(ShareCreateActivity.class);
        create.findViewById(R.id.action2_layout).performClick();
        // Choosing to open through the Link leads to the Link details screen instead of the plain
        // one.
        create.findViewById(R.id.link_opening_view).performClick();
        ShareLinkDetailsActivity linkDetails = click(create, R.id.next_button, ShareLinkDetailsActivity.class);
        assertEquals(app.getString(R.string.time_slot_no_times), text(linkDetails, R.id.times_textview));
        linkDetails.findViewById(R.id.next_button).performClick();
        shows(R.string.sharedetails_share_created);
        // Only the second action picked gives actionMask 2, bit one set; no time slot gives 48
        // ones in the time mask.
        assertEquals("+393335555555 3003 1001 2 WaitingUser 111111111111111111111111111111111111111111111111", fields(cloud("shareDeviceLinks").get(0),
                "destinationPhoneNumber", "linkSerial", "deviceSerial", "actionMask", "state", "timeMask"));
    }

    /** Contacts refused for good: each contacts screen says so and asks no more. */
    @Test
    public void contactsRefusedForGoodAreNotAskedForAgain() {
        alice();
        // Once permanently denied, each contacts screen must show the error without asking the
        // system again.
        Shadows.shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        ShareListActivity list = shareList();
        refuse(list);
        refuse(click(list, R.id.add_button, ShareSelectUserActivity.class));
    }

    /** Refuses the screen's request for good and dismisses the message. */
    private void refuse(android.app.Activity screen) {
        // Answers the screen's last permission request as denied, in place of the system dialog.
        ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(screen).getLastRequestedPermission();
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        shows(R.string.main_permissions_error);
        press(DialogInterface.BUTTON_POSITIVE);
        // The same request object still being last proves no new request was made.
        assertSame("asked again", asked, Shadows.shadowOf(screen).getLastRequestedPermission());
    }

    @Test
    public void shareADoorUnit() {
        alice();
        // A door unit with one action, paired with Alice as administrator.
        DeviceDory dory = new DeviceDory();
        dory.setDeviceType(DeviceType.Dory);
        dory.setSerial(2002);
        dory.addAction(new ActionDory(0, null, 2002, "Front door", 0));
        paired(dory, 1, 1);
        ShareSelectDeviceActivity devices = Robolectric.buildActivity(ShareSelectDeviceActivity.class, new Intent(app, ShareSelectDeviceActivity.class)).setup().get();
        // Row 1 is picked because the Solo holds row 0; the serial checked at the end confirms it.
        tap(devices, R.id.listview, 1);
        next(ShareListActivity.class);
        settle(300);
        ShareSelectUserActivity users = click(next(ShareHelpActivity.class), R.id.start_button, ShareSelectUserActivity.class);
        tap(users, R.id.contacts_listview, 0);
        ShareCreateActivity create = click(users, R.id.next_button, ShareCreateActivity.class);
        create.findViewById(R.id.action1_layout).performClick();
        click(create, R.id.next_button, ShareDetailsActivity.class).findViewById(R.id.next_button).performClick();
        shows(R.string.sharedetails_share_created);
        assertEquals(ANNA + " 2002", fields(cloud("shares").get(0), "destinationPhoneNumber", "deviceSerial"));
    }

    @Test
    public void editAndDeleteShares() {
        alice();
        // Two shares: one for Anna, a contact, and one for a number no contact has.
        share(gate, ANNA);
        share(gate, "+393335555555");
        ShareListActivity list = shareList();
        // Row 0 is Anna's share, which the details screen names.
        tap(list, R.id.share_listview, 0);
        ShareDetailsActivity details = next(ShareDetailsActivity.class);
        assertTrue(text(details, R.id.phone_textview).contains("Anna"));
        Shadows.shadowOf(details).clickMenuItem(R.id.action_edit);
        ShareCreateActivity edit = next(ShareCreateActivity.class);
        String end = text(edit, R.id.date_end_textview);
        // The edit screen shows the share's end date, ten days from today, in the app's date
        // format.
        assertEquals(ControlApp.getDateFormat().format(new DateTime().plusDays(10).toDate()), end);
        assertTrue(edit.findViewById(R.id.action1_layout).isSelected() && edit.findViewById(R.id.action2_layout).isSelected());
        // Deselecting the first action leaves only the second, named Garage.
        edit.findViewById(R.id.action1_layout).performClick();
        ShareDetailsActivity saving = click(edit, R.id.next_button, ShareDetailsActivity.class);
        assertTrue(text(saving, R.id.dates_textview).endsWith(end));
        saving.findViewById(R.id.next_button).performClick();
        shows(R.string.sharedetails_share_edited);
        // The edit is stored as a third record, while the original one is marked deleted.
        JsonObject edited = cloud("shares").get(2).getAsJsonObject();
        assertEquals(ANNA, edited.get("destinationPhoneNumber").getAsString());
        assertEquals("Garage", edited.getAsJsonArray("actions").get(0).getAsJsonObject().get("name").getAsString());
        assertEquals("true", fields(cloud("shares").get(0), "deleted"));

        // The typed number's share matches no contact: edited, then deleted.
        list = shareList();
        // The edited share replaces the old one in the list, which again holds two.
        assertEquals(2, ((android.widget.ListView) list.findViewById(R.id.share_listview)).getCount());
        tap(list, R.id.share_listview, 0);
        details = next(ShareDetailsActivity.class);
        Shadows.shadowOf(details).clickMenuItem(R.id.action_edit);
        saving = click(next(ShareCreateActivity.class), R.id.next_button, ShareDetailsActivity.class);
        // With no matching contact, the bare number is shown in place of a name.
        assertEquals("+393335555555", text(saving, R.id.name_textview));
        // Delete is issued from the details screen still open under the edit.
        Shadows.shadowOf(details).clickMenuItem(R.id.action_delete);
        press(DialogInterface.BUTTON_POSITIVE);
        shows(R.string.sharedetails_delete_completed);
        // The deleted share waits in ToDelete state in the cloud.
        assertEquals("ToDelete", fields(cloud("shares").get(1), "state"));
    }

    @Test
    public void sendTheInvitationLinkOfAShare() throws Exception {
        alice();
        share(gate, MARCO);
        tap(shareList(), R.id.share_listview, 0);
        ShareDetailsActivity details = next(ShareDetailsActivity.class);
        Shadows.shadowOf(details).clickMenuItem(R.id.action_invite);
        // Invite starts a chooser; the message to send is the intent it wraps.
        Intent chooser = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String id = cloud("shares").get(0).getAsJsonObject().get("id").getAsString();
        // The link is the cloud's base URL, then shares/ and the share's id.
        String link = NetworkController.getBaseUrl() + "shares/" + id;
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + link));

        // Marco joins on his phone and taps the link: the browser is sent on to the app, which leads him to the share.
        DeviceStore.get().removeAll();
        signIn("marco@example.com", MARCO, "Marco");
        HttpURLConnection page = (HttpURLConnection) new URL(link).openConnection();
        // Redirects are not followed, so the Location header with the app's address can be read.
        page.setInstanceFollowRedirects(false);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))).addCategory(Intent.CATEGORY_BROWSABLE);
        // The browsable view intent must resolve to OpenActivity through the app's intent filter.
        assertEquals(OpenActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        Robolectric.buildActivity(OpenActivity.class, view).setup();
        // OpenActivity hands on to the main screen, the welcome screen and the share question,
        // then back to the main screen.
        next(MainActivity.class);
        next(WelcomeOpenActivity.class).findViewById(R.id.next_button).performClick();
        next(SharedOrNotActivity.class);
        settle(500);
        next(MainActivity.class);
        // The share Marco received is the one Alice invited him to.
        assertEquals(Long.parseLong(id), ShareStore.get().getSharesNew().get(0).getId().longValue());
    }

    @Test
    public void viewAndLeaveAccessReceivedByToken() {
        installed();
        signIn("bob@example.com", "+393339999999", "Bob");
        DeviceSolo bobs = solo(1001, "Bob's gate", 1, 1);
        share(bobs, ALICE);
        // A second share, of Bob's garage, goes through his Link.
        shareThroughLink(solo(1002, "Bob's garage", 1, 1), link(3003, 1002), ALICE);
        DeviceStore.get().removeAll();
        signIn("alice@example.com", ALICE, "Alice");
        installShare();
        // MainActivity loads the Link shares; the list shows the one whose device isn't stored.
        ShareLinkHelper.fetchMyLinkShares(app, new ShareLinkHelper.SharesCallback() {
            @Override public void onSharesLoaded(List<ShareDeviceLink> shares) { }
            @Override public void onError() { }
        });
        settle(300);
        SelectDeviceActivity devices = Robolectric.buildActivity(SelectDeviceActivity.class, new Intent(app, SelectDeviceActivity.class)).setup().get();
        // Row 1 is the Link share, whose device isn't stored; row 0 is the gate share.
        tap(devices, R.id.my_devices_listview, 1);
        DeviceLinkUserDetailsActivity linkShare = next(DeviceLinkUserDetailsActivity.class);
        // The Link share's time slot starts from 08:00 to 12:00.
        assertTrue(texts(linkShare.findViewById(R.id.times_textview)).startsWith(String.format(app.getString(R.string.time_slot_times), "08:00", "12:00")));
        linkShare.findViewById(R.id.delete_button).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // Waits up to two seconds for the screen to close after the cloud accepts the refusal.
        for (int i = 0; i < 100 && !linkShare.isFinishing(); i++) settle(20);
        assertEquals("Rejected", fields(cloud("shareDeviceLinks").get(0), "state"));

        tap(devices, R.id.my_devices_listview, 0);
        DeviceGateUserDetailsActivity gateShare = next(DeviceGateUserDetailsActivity.class);
        // The gate share lists both actions of Bob's gate.
        assertEquals(2, ((android.widget.ListView) gateShare.findViewById(R.id.actions_listview)).getCount());
        gateShare.findViewById(R.id.delete_button).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // Leaving a gate share removes the device from the local store; waits up to two seconds
        // for that.
        for (int i = 0; i < 100 && DeviceStore.get().getBySerial(1001) != null; i++) settle(20);
        assertEquals(null, DeviceStore.get().getBySerial(1001));
        assertEquals("Rejected", fields(cloud("shares").get(0), "state"));
    }

    @Test
    public void accessLogOfADeviceByDate() {
        installed();
        contacts("Anna", ANNA);
        signIn("anna@example.com", ANNA, "Anna");
        // Anna's denied attempt and Alice's granted open both log against the same serial, 1001.
        opened(solo(1001, "Home gate", 0, 2), AccessLog.AccessState.Denied);
        DeviceStore.get().removeAll();
        signIn("alice@example.com", ALICE, "Alice");
        opened(solo(1001, "Home gate", 1, 1), AccessLog.AccessState.OpenGranted); // as a Dory's open logs it
        SelectLogDeviceActivity devices = Robolectric.buildActivity(SelectLogDeviceActivity.class, new Intent(app, SelectLogDeviceActivity.class)).setup().get();
        tap(devices, R.id.listview, 0);
        LogActivity log = next(LogActivity.class);
        settle(500);
        // Kept from today's view, before the date changes.
        String rows = texts(log.findViewById(R.id.log_listview));
        assertTrue(rows, rows.contains(ANNA + " (Anna)") && rows.contains(ALICE + " (" + app.getString(R.string.share_you) + ")"));
        android.widget.ListView list = log.findViewById(R.id.log_listview);
        for (int i = 0; i < list.getChildCount(); i++) { // Alice's granted open, Anna's denied one
            android.widget.ImageView icon = list.getChildAt(i).findViewById(R.id.icon_imageview);
            // Each row's icon must match its kind: granted for Alice's row, denied for Anna's.
            assertEquals(texts(list.getChildAt(i)).contains(ALICE) ? R.drawable.access_granted : R.drawable.access_denied,
                    Shadows.shadowOf(icon.getDrawable()).getCreatedFromResId());
        }

        // A day without accesses.
        log.findViewById(R.id.log_select_date_button).performClick();
        DatePicker picker = ((android.app.DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
        DateTime yesterday = new DateTime().minusDays(1);
        // Joda months run from 1 and DatePicker months from 0, so March, 3, is passed as 2.
        picker.updateDate(yesterday.getYear(), yesterday.getMonthOfYear() - 1, yesterday.getDayOfMonth());
        press(DialogInterface.BUTTON_POSITIVE);
        settle(500);
        // Yesterday has no entries, so the list is empty and the no-logs text is shown.
        assertEquals(0, ((android.widget.ListView) log.findViewById(R.id.log_listview)).getCount());
        assertTrue(log.findViewById(R.id.no_logs_textview).isShown());
        // Today's reading had rows, so the empty list comes from the date change alone.
        assertFalse(rows.isEmpty());
    }
}
