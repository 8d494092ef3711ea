package it.cybenex.app.and.jobs;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.google.gson.JsonObject;

import host.ble.SimulatedDevices;
import host.ble.SimulatedSolo;

import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.DeviceActivity;
import it.cybenex.app.and.ui.LoadDeviceGateActivity;
import it.cybenex.app.and.ui.MainActivity;
import it.cybenex.app.and.ui.copy.RemoteCopyErrorActivity;
import it.cybenex.app.and.ui.copy.RemoteNameActivity;
import it.cybenex.app.and.ui.copy.ScannerSecondStepActivity;
import it.cybenex.app.and.ui.user.UsersListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The screens nothing in the app opens, each started by its intent. */
public class OtherScreensJobTest extends SignedInJobTest {

    @Override
    protected String devices() {
        return "Solo:1001:12345678";
    }

    private Activity open(String name, ControlDevice device) throws Exception {
        Intent intent = new Intent().setClassName(app, "it.cybenex.app.and.ui." + name).putExtra(DeviceActivity.ARG_CONTROL_DEVICE, device);
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    @Test
    public void screensStartedByTheirIntent() throws Exception {
        signIn(configuration(false, true));
        pair("Solo 1001", "12345678");
        await(() -> DeviceStore.get().getBySerial(1001) != null && DeviceStore.get().getBySerial(1001).getSecurityData() != null);
        settle(3000);
        Shadows.shadowOf(app).clearNextStartedActivities();
        ControlDevice solo = DeviceStore.get().getBySerial(1001);

        // the device's clock from the time server, then the device is loaded
        open("pairing.SetDeviceDateActivity", solo);
        await(() -> Shadows.shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(LoadDeviceGateActivity.class.getName(), Shadows.shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Math.abs(SimulatedDevices.find(1001).getDate() - System.currentTimeMillis() / 1000) < 60);

        // the own devices, one chosen for its users
        ListView mine = open("user.SelectMyDeviceActivity", null).findViewById(R.id.listview);
        assertEquals(1, mine.getAdapter().getCount());
        Shadows.shadowOf(mine).performItemClick(0);
        assertEquals(1001, ((ControlDevice) next(UsersListActivity.class).getIntent().getSerializableExtra(DeviceActivity.ARG_CONTROL_DEVICE)).getSerial());

        // the Lite tools read the Solo's limits
        Activity lite = open("UpgradeLiteActivity", solo);
        click(lite, R.id.readusersactions_button);
        await(() -> dialogTitleOrMessage() != null && dialogTitleOrMessage().startsWith("maxUsers: "));

        // the scanner's first step asks the Solo, which has no copy waiting for a scanner: the copy error 7
        Shadows.shadowOf(app).clearNextStartedActivities();
        Activity scanner = open("copy.ScannerFirstStepActivity", solo);
        click(scanner, R.id.next_imageview);
        await(() -> Shadows.shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(7, next(RemoteCopyErrorActivity.class).getIntent().getIntExtra("arg_copy_error", -1));
        // with a copied channel, a Next that loses the Solo for a moment is retried: the second step follows
        SimulatedSolo sim = (SimulatedSolo) SimulatedDevices.find(1001);
        sim.getChannel(0).cloned = true;
        SimulatedDevices.drop(1001);
        settle(500);
        Shadows.shadowOf(app).clearNextStartedActivities();
        sim.setInRange(false);
        click(scanner, R.id.next_imageview);
        Thread.sleep(1500);
        sim.setInRange(true);
        await(() -> Shadows.shadowOf(app).peekNextStartedActivity() != null);
        Activity second = next(ScannerSecondStepActivity.class);
        // the scanner steps carry no copied remote's data when started by their intent: the name screen follows
        click(second, R.id.next_imageview);
        await(() -> Shadows.shadowOf(app).peekNextStartedActivity() != null);
        next(RemoteNameActivity.class);

        // the Vinci waiting screen goes home once a Vinci share for this phone exists
        JsonObject share = new JsonObject();
        share.addProperty("destinationPhoneNumber", PHONE);
        share.addProperty("deviceSerial", 4004);
        for (String key : new String[]{"ltk", "sessionID", "sessionKey"}) share.addProperty(key, "00112233445566778899aabbccddeeff");
        hosts.cloud.addVinciShare(share);
        open("vinci.VinciWaitShareActivity", null);
        await(() -> Shadows.shadowOf(app).peekNextStartedActivity() != null);
        assertTrue(next(MainActivity.class).getIntent().getBooleanExtra("SHARE_RECEIVED", false));
    }
}
