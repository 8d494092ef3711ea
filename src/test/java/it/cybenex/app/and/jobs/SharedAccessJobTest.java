/*
 * Sets the phone and the cloud host up for sharing, log and notification tests, in the state the
 * app itself would have left them. Each helper sends a real NetworkController call and waits
 * through await for an AtomicReference that listener fills when the cloud answers. Any cloud error
 * throws straight away. Order matters: share reads its creator from ControlUserStore, so signIn
 * must come first, and share, installShare and opened need devices that have been through paired.
 * The dialog and list helpers read and drive the screens the tests open afterwards.
 */
package it.cybenex.app.and.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.JsonObject;

import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.JobTest;
import it.cybenex.app.and.db.ControlUserStore;
import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.db.PrefStore;
import it.cybenex.app.and.db.ShareDeviceLinkStore;
import it.cybenex.app.and.db.ShareStore;
import it.cybenex.app.and.helper.AccessLogger;
import it.cybenex.app.and.helper.BitStringCodec;
import it.cybenex.app.and.helper.TopicSubscriber;
import it.cybenex.app.and.model.AccessLog;
import it.cybenex.app.and.model.ActionSolo;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.model.ControlUser;
import it.cybenex.app.and.model.DeviceSolo;
import it.cybenex.app.and.model.DeviceType;
import it.cybenex.app.and.model.SecurityData;
import it.cybenex.app.and.model.Share;
import it.cybenex.app.and.model.ShareToken;
import it.cybenex.app.and.model.link.DeviceLink;
import it.cybenex.app.and.model.link.LinkPairedDevice;
import it.cybenex.app.and.model.link.ShareDeviceLink;
import it.cybenex.app.and.model.link.ShareDeviceLinkBuild;
import it.cybenex.app.and.model.open.OpenAppConfig;
import it.cybenex.app.and.network.NetworkController;

import org.joda.time.DateTime;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * What the user did before the screens of sharing, logs and notifications, through the app's own
 * stores and cloud client: terms accepted, an installer's configuration, a signed-in user, paired
 * devices; and the phone's contacts (the host's part: Robolectric has no contacts provider).
 */
public abstract class SharedAccessJobTest extends JobTest {

    /** The phone's contacts, name and number in turn. */
    public static final List<String> CONTACTS = new ArrayList<>();

    /**
     * Answers every query, whatever the uri, selection, args or sort, with one row per
     * name-and-number pair in CONTACTS, in the columns the caller asks for. The other operations
     * change nothing.
     */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection); // ContactsLoader's: name, number
            // Reads two entries per row, so CONTACTS must hold an even count; a lone trailing name
            // makes get(i + 1) throw.
            for (int i = 0; i < CONTACTS.size(); i += 2) cursor.addRow(new Object[]{CONTACTS.get(i), CONTACTS.get(i + 1)});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Clears the static list first, so contacts from an earlier test do not carry over. It then
     * registers Contacts under the contacts authority so resolver queries reach it;
     * contacts("Anna", "+39333", "Bruno", "+39334") gives two rows.
     */
    public void contacts(String... nameNumber) {
        CONTACTS.clear();
        CONTACTS.addAll(Arrays.asList(nameNumber));
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    /**
     * Polls for up to 250 rounds of settle(20) and returns as soon as the reference holds a value.
     * After the last round it returns whatever is there, null if no answer came, without failing.
     */
    public <T> T await(AtomicReference<T> result) {
        for (int i = 0; i < 250 && result.get() == null; i++) settle(20);
        return result.get();
    }

    /** Terms accepted and the installer's configuration loaded, as on a phone used before. */
    public long installed() {
        new PrefStore(app).setTermsAccepted(true);
        JsonObject config = new JsonObject();
        config.addProperty("company", "Gates & Co");
        long id = hosts.cloud.addOpenAppConfiguration(config);
        AtomicReference<Boolean> done = new AtomicReference<>();
        // The listener stores the Boolean that setConfig returns, so done stays null until the
        // configuration is both fetched and applied.
        NetworkController.get().getOpenAppConfiguration(id, listener(c -> done.set(OpenAppConfig.get(app).setConfig(app, c))));
        await(done);
        // Subscribes to the mobile topic of the same configuration id, and only after the
        // configuration is applied.
        new TopicSubscriber().subscribeMobile(app, id, null);
        return id;
    }

    /** Signs in (or makes) the Firebase user of that e-mail and the cloud's user of that phone. */
    public ControlUser signIn(String email, String phone, String name) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // Signing out first makes the check below start with no user, so a user left by an earlier
        // call is not reused.
        auth.signOut();
        // The task's success is read at once, with no wait. Only when sign-in did not succeed is
        // the account created, with the same password.
        if (!auth.signInWithEmailAndPassword(email, "password1").isSuccessful()) {
            auth.createUserWithEmailAndPassword(email, "password1");
        }
        ControlUser user = new ControlUser(null, phone);
        // The prefix is the first three characters of the phone, so "+393331112222" gives "+39";
        // phone must hold at least three characters.
        user.setPrefix(phone.substring(0, 3));
        user.setUsername(name);
        AtomicReference<ControlUser> result = new AtomicReference<>();
        // Sent before the stores are initialised; the answer is only waited for at setUser below.
        NetworkController.get().createUpdateUserFromFirebase(auth.getCurrentUser().getUid(), user, listener(result::set));
        // The stores as MainActivity.onResume sets them up.
        DeviceManager.init(app);
        DeviceStore.init(app);
        ShareStore.init(app);
        ShareDeviceLinkStore.initIfNeeded(app);
        ControlUserStore.init(app);
        // If no answer arrived in time, await returns null and the getUid call after it throws.
        ControlUserStore.get().setUser(await(result));
        new TopicSubscriber().subscribeUser(app, result.get().getUid(), null);
        return result.get();
    }

    /** A Solo with two copied channels, paired with this user of that type, as pairing stores it. */
    public DeviceSolo solo(int serial, String name, int userType, int userId) {
        DeviceSolo solo = new DeviceSolo(DeviceType.Solo, serial);
        solo.setName(name);
        List<ActionSolo> actions = new ArrayList<>();
        actions.add(new ActionSolo(0, null, serial, "Main gate", 0));
        actions.add(new ActionSolo(1, null, serial, "Garage", 1));
        // Both channels are marked cloned before pairing stores the device.
        actions.forEach(a -> a.setCloned(true));
        solo.setActions(actions);
        return paired(solo, userType, userId);
    }

    /** A share of the device's channels made by the signed-in user for that phone, as ShareDetailsActivity sends it. */
    public void share(DeviceSolo solo, String phone) {
        // The token carries the paired user id and the serial of the device, so solo must have
        // been through paired first.
        ShareToken token = new ShareToken(ShareToken.ShareType.User, ShareToken.generateId(), solo.getSecurityData().getUserID(), solo.getSerial());
        token.setUsersMax(1);
        // Mask 3 sets bits 0 and 1, the two channels that solo makes. The 0x7F below sets all
        // seven day bits.
        token.setActionMask((byte) 3);
        token.setStartDate(new DateTime().withTimeAtStartOfDay());
        // 11 * 24 = 264 hours, counted from midnight today.
        token.setDurationHours(11 * 24);
        token.setDayMask((byte) 0x7F);
        // 2^48 - 1 has 48 set bits, one per half hour of the day, so the token opens around the
        // clock.
        token.setTimeMaskBigInteger(BigInteger.ONE.shiftLeft(48).subtract(BigInteger.ONE));
        Share share = new Share();
        share.setActions(new ArrayList<>(solo.getActions()));
        share.setStartDate(token.getStartDate());
        // The share's own expiration is the start plus ten days.
        share.setExpirationDate(token.getStartDate().plusDays(10));
        share.setDeviceSerial(solo.getSerial());
        share.setShareTokenRaw(token.toByteArray());
        share.setCreatorUid(ControlUserStore.get().getUser().getUid());
        share.setDestinationPhoneNumber(phone);
        AtomicReference<Boolean> done = new AtomicReference<>();
        NetworkController.get().createShare(share, listener(done::set));
        await(done);
    }

    /** A share through the Link of the device's first channel, weekdays 08:00-12:00, as ShareLinkDetailsActivity sends it. */
    public void shareThroughLink(DeviceSolo solo, DeviceLink link, String phone) {
        // 0x1F sets bits 0 to 4, Monday to Friday. 0xFF0000 sets bits 16 to 23, the half hours
        // from 08:00 to 12:00.
        shareThroughLink(solo, link, phone, (byte) 0x1F, BigInteger.valueOf(0xFF0000));
    }

    /** The same with the days (bit 0 Monday) and half hours (bit 0 from 00:00) it opens in. */
    public void shareThroughLink(DeviceSolo solo, DeviceLink link, String phone, byte dayMask, BigInteger timeMask) {
        ShareDeviceLink share = new ShareDeviceLink();
        share.setLinkSerial(link.getSerial());
        // Only the first channel goes into the share, which matches action mask 1.
        share.setActions(new ArrayList<>(solo.getActions().subList(0, 1)));
        share.setActionMask((byte) 1);
        share.setDeviceSerial(solo.getSerial());
        share.setDeviceType(solo.getDeviceType().toString());
        share.setStartDate(new DateTime().withTimeAtStartOfDay());
        share.setExpirationDate(share.getStartDate().plusDays(10));
        share.setTimeZone("Europe/Rome");
        share.setDayMask(dayMask);
        // The mask is sent as the bit string that BitStringCodec makes from the BigInteger.
        share.setTimeMask(BitStringCodec.toBitString(timeMask));
        share.setName(solo.getName());
        share.setDestinationPhoneNumber(phone);
        ShareDeviceLinkBuild build = new ShareDeviceLinkBuild();
        // The build is addressed with the Link's paired user id, not the device's.
        build.setUserId(link.getSecurityData().getUserID());
        build.setShareDeviceLink(share);
        AtomicReference<Boolean> done = new AtomicReference<>();
        NetworkController.get().createShareDeviceLink(build, listener(done::set));
        await(done);
    }

    /** The share the signed-in user received, installed on the phone as pairing with its token leaves it. */
    public DeviceSolo installShare() {
        AtomicReference<List<Share>> shares = new AtomicReference<>();
        NetworkController.get().getMyShares(listener(shares::set));
        // Takes the first share. An empty list makes get(0) throw, and so does a null list when no
        // answer came.
        Share share = await(shares).get(0);
        // Pairs a new Solo with that serial as user type 0, id 5, which stores it once. The token
        // is then set and the device stored again, so the store holds the token.
        DeviceSolo solo = solo(share.getDeviceSerial(), "Bob's gate", 0, 5);
        solo.getSecurityData().setUserToken(ShareToken.fromCloudShare(share));
        DeviceStore.get().addOrUpdate(app, solo);
        return solo;
    }

    /** The signed-in user opened the device's first channel, and the app sent its log to the cloud. */
    public void opened(DeviceSolo solo, AccessLog.AccessState state) {
        // Counts the cloud's access entries before logging, so the wait below ends once one more
        // arrives.
        int sent = hosts.cloud.state().getAsJsonArray("accesses").size();
        AccessLogger.initialize(app);
        AccessLogger.getInstance().logAccess(solo.getActions().get(0), state);
        AccessLogger.getInstance().sendAccessesAsync();
        // Stops after 250 rounds even if no log reached the cloud, without failing.
        for (int i = 0; i < 250 && hosts.cloud.state().getAsJsonArray("accesses").size() == sent; i++) settle(20);
    }

    /** A Link, paired as administrator, that reaches the device of that serial. */
    public DeviceLink link(int serial, int pairedSerial) {
        DeviceLink link = new DeviceLink(DeviceType.Link, serial);
        link.setName("Link " + serial);
        link.setPairedDevices(new ArrayList<>(Arrays.asList(new LinkPairedDevice(pairedSerial, 0))));
        return paired(link, 1, 7);
    }

    public <D extends ControlDevice> D paired(D device, int userType, int userId) {
        SecurityData data = new SecurityData();
        data.setDeviceSerial(device.getSerial());
        data.setUserType(userType);
        data.setUserID(userId);
        data.setLtk(new byte[16]);
        device.setSecurityData(data);
        // Initialised here too, so paired works before signIn has set up the stores.
        DeviceStore.init(app);
        DeviceStore.get().addOrUpdate(app, device);
        new TopicSubscriber().subscribeDevice(app, device.getSerial(), null);
        AtomicReference<Boolean> done = new AtomicReference<>();
        // The device record is sent with no listener and is not waited for; only the security data
        // call below is.
        NetworkController.get().createUpdateDevice(device, null);
        NetworkController.get().createUpdateSecurityData(data, listener(done::set));
        await(done);
        return device;
    }

    /** The texts of the dialog shown last, if it shows. */
    public static String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns an empty string, not null, when there is no dialog or the last one is closed.
        return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : "";
    }

    public static String texts(View view) {
        // Checks only the view's own visibility, not its parents', and ends each text with a
        // newline. Buttons are TextViews, so their labels are included.
        String text = view instanceof TextView && view.getVisibility() == View.VISIBLE ? ((TextView) view).getText() + "\n" : "";
        // Walks the views depth first, in child order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) text += texts(((ViewGroup) view).getChildAt(i));
        return text;
    }

    /** Presses a button of the dialog shown last. */
    public static void press(int which) {
        // Works with both the framework AlertDialog and the AppCompat one; any other dialog type
        // fails on the cast.
        Dialog dialog = ShadowDialog.getLatestDialog();
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which) : ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)).performClick();
        // Runs what the click posted to the main looper before returning.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a list's row, as a finger on it. */
    public static void tap(Activity activity, int list, int position) {
        ListView view = activity.findViewById(list);
        // Builds a fresh row with getView and passes the position as the row id too, so listeners
        // get the position rather than the adapter's item id.
        view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
    }

    /**
     * Wraps a success callback. onError throws an AssertionError on whichever thread calls it.
     */
    public static <T> NetworkController.OnResultNetworkListener<T> listener(Consumer<T> onSuccess) {
        return new NetworkController.OnResultNetworkListener<T>() {
            @Override
            public void onSuccess(T result) {
                onSuccess.accept(result);
            }

            @Override
            public void onError() {
                throw new AssertionError("cloud call failed");
            }
        };
    }
}
