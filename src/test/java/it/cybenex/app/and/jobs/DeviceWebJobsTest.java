/*
 * Exercises a Solo's paid upgrades and web administration of a Solo and a Link. cloud() installs a
 * Shop as the test's cloud server, and Shop.pay() adds an upgrade whose token is built from the
 * paired phone's security data. paired() waits until a pairing has stored its security data, which
 * pay() needs. The upgrade test opens the list before and after the payment, applies the upgrade,
 * then tries it again. The web test checks a short code, an unknown code and a registered code
 * typed in lower case, on the cloud's and the devices' side.
 */
package it.cybenex.app.and.jobs;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;

import host.ble.SimulatedDevices;
import host.cloud.CloudServer;

import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.model.SecurityData;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.DeviceActivity;
import it.cybenex.app.and.ui.LoadDeviceGateActivity;
import it.cybenex.app.and.ui.advanced.DeviceGateAdvancedDetailsActivity;
import it.cybenex.app.and.ui.advanced.DeviceGateUpgradeActivity;
import it.cybenex.app.and.ui.advanced.DeviceGateUpgradeBuyActivity;
import it.cybenex.app.and.ui.advanced.DeviceGateUpgradeDetailsActivity;
import it.cybenex.app.and.ui.advanced.WebAdminActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A Solo's upgrades, web administration of a Solo and a Link. */
public class DeviceWebJobsTest extends SignedInJobTest {

    /** The upgrade shop, outside the service: a purchase made there shows up as a paid upgrade. */
    static class Shop extends CloudServer {
        Shop() throws IOException {
        }

        /** A paid AddUsers upgrade, its token made for the buyer's pairing as the Solo checks it. */
        long pay(SecurityData phone) throws Exception {
            // 21 bytes: a 15-byte header of byte, short, serial int, short, seconds int and
            // user-ID short, followed by a 6-byte tag.
            ByteBuffer data = ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN);
            data.put((byte) 1).putShort((short) 7).putInt(phone.getDeviceSerial()).putShort((short) 3)
                    .putInt((int) (System.currentTimeMillis() / 1000)).putShort((short) phone.getUserID());
            // The key is the first 16 bytes of SHA-256 over the pairing's LTK followed by sixteen
            // zero bytes, since digest(new byte[16]) adds those bytes before finishing.
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(phone.getLtk());
            Cipher ccm = Cipher.getInstance("AES/CCM/NoPadding", "SC");
            // A 48-bit tag, 6 bytes, matching the space left in the buffer; the 12-byte nonce
            // holds the serial (offset 3) and the seconds (offset 9), and its last four bytes are
            // zero.
            ccm.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(sha.digest(new byte[16]), 16), "AES"), new GCMParameterSpec(48,
                    ByteBuffer.allocate(12).put(data.array(), 3, 4).put(data.array(), 9, 4).array()));
            // The 15-byte header is both the associated data and the encrypted input, so the tag
            // covers it twice.
            ccm.updateAAD(data.array(), 0, 15);
            byte[] sealed = ccm.doFinal(data.array(), 0, 15);
            // Only the last 6 bytes of the output, the tag, are appended; the header itself stays
            // in plain form in the token.
            data.put(sealed, sealed.length - 6, 6);
            return addPaidUpgrade(phone.getDeviceSerial(), "AddUsers", 50, data.array());
        }
    }

    /**
     * Set by cloud(), so the tests can call pay() on the same server the app talks to.
     */
    private Shop shop;

    @Override
    protected CloudServer cloud() throws IOException {
        return shop = new Shop();
    }

    @Override
    protected String devices() {
        return "Solo:1001:12345678,Link:3003:12345678";
    }

    private ControlDevice paired(String name, int serial) {
        pair(name, "12345678");
        // The device is stored before its security data is, so the wait covers both; pay() reads
        // the LTK and user ID from that data.
        await(() -> DeviceStore.get().getBySerial(serial) != null && DeviceStore.get().getBySerial(serial).getSecurityData() != null);
        settle(500);
        return DeviceStore.get().getBySerial(serial);
    }

    /** No upgrade while none is paid, the shop page, then a paid one applied to the Solo (and refused once used). */
    @Test
    public void upgrades() throws Exception {
        signIn(configuration(false, true));
        ControlDevice solo = paired("Solo 1001", 1001);
        Activity advanced = Robolectric.buildActivity(DeviceGateAdvancedDetailsActivity.class, new Intent(app, DeviceGateAdvancedDetailsActivity.class)
                .putExtra(DeviceActivity.ARG_CONTROL_DEVICE, solo)).setup().get();
        settle(1000);
        click(advanced, R.id.upgrades_button);
        DeviceGateUpgradeActivity list = next(DeviceGateUpgradeActivity.class);
        ListView upgrades = list.findViewById(R.id.upgrades_listview);
        // Before any payment the list is empty and the no-upgrades text is shown.
        await(() -> upgrades.getAdapter().isEmpty() && list.findViewById(R.id.no_upgrades_textview).isShown());
        click(list, R.id.buy_button);
        DeviceGateUpgradeBuyActivity buy = next(DeviceGateUpgradeBuyActivity.class);
        assertTrue(Shadows.shadowOf((WebView) buy.findViewById(R.id.webview)).getLastLoadedUrl().endsWith("?serial=1001"));

        long id = shop.pay(solo.getSecurityData());
        // A new screen built from a copy of the first one's intent, so it loads the list again and
        // sees the upgrade just paid.
        Activity again = Robolectric.buildActivity(DeviceGateUpgradeActivity.class, new Intent(list.getIntent())).setup().get();
        ListView paid = again.findViewById(R.id.upgrades_listview);
        await(() -> paid.getAdapter().getCount() == 1);
        Shadows.shadowOf(paid).performItemClick(0);
        DeviceGateUpgradeDetailsActivity details = next(DeviceGateUpgradeDetailsActivity.class);
        assertEquals(details.getString(R.string.devicegateupgradedetails_details_new), text(details, R.id.used_textview));
        click(details, R.id.next_button);
        // The cloud marks the upgrade Used once the screen has applied it.
        await(() -> "Used".equals(upgrade(id).get("state").getAsString()));
        String upgraded = details.getString(R.string.devicegateupgradedetails_upgrade_success);
        // Up to 40 rounds, each idling the main looper by one second, enough to cover the screen's
        // wait.
        for (int i = 0; i < 40 && !upgraded.equals(dialogTitleOrMessage()); i++) {
            settle(100);
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS); // the screen waits 8 s for the Solo's restart
        }
        assertEquals(upgraded, dialogTitleOrMessage());
        positive();
        assertTrue(next(LoadDeviceGateActivity.class).getIntent().getBooleanExtra("ext_from_upgrade", false));
        // The upgrade is still listed after use; opening it and pressing Next must now end in the
        // invalid-upgrade dialog.
        ListView reloaded = Robolectric.buildActivity(DeviceGateUpgradeActivity.class, new Intent(list.getIntent())).setup().get()
                .findViewById(R.id.upgrades_listview);
        await(() -> reloaded.getAdapter().getCount() == 1);
        Shadows.shadowOf(reloaded).performItemClick(0); // the used upgrade, again
        DeviceGateUpgradeDetailsActivity used = next(DeviceGateUpgradeDetailsActivity.class);
        click(used, R.id.next_button);
        await(() -> used.getString(R.string.devicegateupgradedetails_upgrade_invalid).equals(dialogTitleOrMessage()));
    }

    /**
     * Looks the upgrade up by id in the cloud's JSON state; returns null when it is absent.
     */
    private JsonObject upgrade(long id) {
        for (com.google.gson.JsonElement e : hosts.cloud.state().getAsJsonArray("upgrades")) {
            if (e.getAsJsonObject().get("id").getAsLong() == id) return e.getAsJsonObject();
        }
        return null;
    }

    /**
     * Returns right after Enable is clicked, without waiting for the result; each caller waits for
     * the dialog it expects.
     */
    private WebAdminActivity webAdmin(ControlDevice device, String code) {
        WebAdminActivity screen = Robolectric.buildActivity(WebAdminActivity.class, new Intent(app, WebAdminActivity.class)
                .putExtra(DeviceActivity.ARG_CONTROL_DEVICE, device)).setup().get();
        ((EditText) screen.findViewById(R.id.webadmin_code_edittext)).setText(code);
        click(screen, R.id.enable_button);
        return screen;
    }

    /** Web administration with the code the web admin shows, on a Solo (through the service) and on a Link. */
    @Test
    public void webAdministration() {
        signIn(configuration(false, true));
        ControlDevice solo = paired("Solo 1001", 1001);
        hosts.cloud.addWebAdminCode("QWE789");
        // A five-character code is refused at once: the assertion reads the dialog without
        // waiting, so no answer from a server is needed.
        WebAdminActivity screen = webAdmin(solo, "qwe78");
        assertEquals(screen.getString(R.string.webadmin_code_invalid), dialogTitleOrMessage());
        WebAdminActivity unknown = webAdmin(solo, "zzz999");
        await(() -> unknown.getString(R.string.webadmin_code_invalid).equals(dialogTitleOrMessage()));
        // Typed in lower case, yet it matches the code registered as "QWE789", which the cloud
        // then binds to serial 1001.
        WebAdminActivity known = webAdmin(solo, "qwe789");
        await(() -> known.getString(R.string.webadmin_success).equals(dialogTitleOrMessage()));
        assertEquals(Integer.valueOf(1001), hosts.cloud.webAdminCodeSerial("QWE789"));
        assertEquals(1001, hosts.cloud.state().getAsJsonArray("webAdminUserDevices").get(0).getAsJsonObject().get("deviceSerial").getAsInt());
        assertFalse("the Solo is left connected", SimulatedDevices.find(1001).isConnected());

        // Gives the Solo's session time to end before the Link is paired.
        settle(3000);
        ControlDevice link = paired("Link 3003", 3003);
        hosts.cloud.addWebAdminCode("LNK456");
        WebAdminActivity linkScreen = webAdmin(link, "lnk456");
        await(() -> linkScreen.getString(R.string.webadmin_success).equals(dialogTitleOrMessage()));
        // On the Link the code ends up on the simulated device itself, read through its field.
        assertEquals("LNK456", ReflectionHelpers.getField(SimulatedDevices.find(3003), "webAdminCode"));
    }
}
