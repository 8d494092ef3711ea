package it.cybenex.app.and.jobs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.JsonObject;

import it.cybenex.app.and.JobTest;
import it.cybenex.app.and.db.ControlUserStore;
import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.db.PrefStore;
import it.cybenex.app.and.model.ActionSolo;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.model.ControlUser;
import it.cybenex.app.and.model.DeviceSolo;
import it.cybenex.app.and.model.DeviceType;
import it.cybenex.app.and.model.SecurityData;
import it.cybenex.app.and.model.link.DeviceLink;
import it.cybenex.app.and.model.link.LinkPairedDevice;
import it.cybenex.app.and.model.open.OpenAppConfig;
import it.cybenex.app.and.network.NetworkController;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * What the user did before the screens under test, through the app's own stores and cloud client:
 * terms accepted, an installer's configuration, a signed-in user, paired devices; and the phone's
 * contacts (the host's part: Robolectric has no contacts provider).
 */
public abstract class SignedInJobTest extends JobTest {

    /** The phone's contacts, name and number in turn. */
    public static final List<String> CONTACTS = new ArrayList<>();

    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < CONTACTS.size(); i += 2) {
                Object[] row = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    row[c] = CONTACTS.get(projection[c].equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? i + 1 : i);
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    public void contacts(String... nameNumber) {
        CONTACTS.clear();
        CONTACTS.addAll(Arrays.asList(nameNumber));
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    public <T> T await(AtomicReference<T> result) {
        for (int i = 0; i < 250 && result.get() == null; i++) settle(20);
        return result.get();
    }

    /** Terms accepted and the installer's configuration loaded, as on a phone used before. */
    public void installed() {
        new PrefStore(app).setTermsAccepted(true);
        JsonObject config = new JsonObject();
        config.addProperty("company", "Gates & Co");
        long id = hosts.cloud.addOpenAppConfiguration(config);
        AtomicReference<Boolean> done = new AtomicReference<>();
        NetworkController.get().getOpenAppConfiguration(id, listener(c -> done.set(OpenAppConfig.get(app).setConfig(app, c))));
        await(done);
    }

    /** Signs in (or makes) the Firebase user of that e-mail and the cloud's user of that phone. */
    public ControlUser signIn(String email, String phone, String name) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.signOut();
        if (!auth.signInWithEmailAndPassword(email, "password1").isSuccessful()) {
            auth.createUserWithEmailAndPassword(email, "password1");
        }
        ControlUser user = new ControlUser(null, phone);
        user.setPrefix(phone.substring(0, 3));
        user.setUsername(name);
        AtomicReference<ControlUser> result = new AtomicReference<>();
        NetworkController.get().createUpdateUserFromFirebase(auth.getCurrentUser().getUid(), user, listener(result::set));
        ControlUserStore.init(app);
        ControlUserStore.get().setUser(await(result));
        return result.get();
    }

    /** A Solo with two copied channels, paired with this user of that type, as pairing stores it. */
    public DeviceSolo solo(int serial, String name, int userType, int userId) {
        DeviceSolo solo = new DeviceSolo(DeviceType.Solo, serial);
        solo.setName(name);
        List<ActionSolo> actions = new ArrayList<>();
        actions.add(new ActionSolo(0, null, serial, "Main gate", 0));
        actions.add(new ActionSolo(1, null, serial, "Garage", 1));
        actions.forEach(a -> a.setCloned(true));
        solo.setActions(actions);
        return paired(solo, userType, userId);
    }

    public DeviceLink link(int serial, int pairedSerial) {
        DeviceLink link = new DeviceLink(DeviceType.Link, serial);
        link.setName("Link " + serial);
        link.setPairedDevices(new ArrayList<>(Arrays.asList(new LinkPairedDevice(pairedSerial, 0))));
        return paired(link, 1, 7);
    }

    private <D extends ControlDevice> D paired(D device, int userType, int userId) {
        SecurityData data = new SecurityData();
        data.setDeviceSerial(device.getSerial());
        data.setUserType(userType);
        data.setUserID(userId);
        data.setLtk(new byte[16]);
        device.setSecurityData(data);
        DeviceStore.init(app);
        DeviceStore.get().addOrUpdate(app, device);
        AtomicReference<Boolean> done = new AtomicReference<>();
        NetworkController.get().createUpdateDevice(device, null);
        NetworkController.get().createUpdateSecurityData(data, listener(done::set));
        await(done);
        return device;
    }

    public static <T> NetworkController.OnResultNetworkListener<T> listener(java.util.function.Consumer<T> onSuccess) {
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
