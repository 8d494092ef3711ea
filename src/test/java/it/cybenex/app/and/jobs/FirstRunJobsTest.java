package it.cybenex.app.and.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import host.firebase.ShadowFirebaseMessaging;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import it.cybenex.app.and.JobTest;
import it.cybenex.app.and.db.PrefStore;
import it.cybenex.app.and.model.open.OpenAppConfig;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.MainActivity;
import it.cybenex.app.and.ui.open.OpenActivity;
import it.cybenex.app.and.ui.term.TermsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Terms on first run, then the installer's configuration by QR code and by dynamic link. */
public class FirstRunJobsTest extends JobTest {

    private long config(String colour) {
        JsonObject config = new JsonObject();
        config.addProperty("company", "Installer " + colour);
        config.addProperty("primaryColor", colour);
        return hosts.cloud.addOpenAppConfiguration(config);
    }

    /** A long dynamic link to the installer's deep link, as its QR code holds. */
    private static String link(long id) {
        return "https://x.page.link/?link=" + Uri.encode("https://open.example/?id=" + id);
    }

    @Test
    public void termsThenInstallerByQrCodeAndByDynamicLink() {
        OpenAppConfig.get(app).deleteConfig(app); // a fresh install (the configuration is held in memory too)
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        TermsActivity terms = next(TermsActivity.class);
        terms.findViewById(R.id.accept_button).performClick();
        assertTrue(terms.isFinishing());
        assertTrue(new PrefStore(app).isTermsAccepted());
        main.pause().resume();
        OpenActivity open = next(OpenActivity.class);

        long first = config("#C8641E");
        long second = config("#1E64C8");
        // A code that is no installer link is ignored, and the scanner reads again: the library
        // clears the screen's handler before it hands a code on, and the screen sets it anew.
        ZXingScannerView scanner = ReflectionHelpers.getField(open, "scanner");
        scanner.setResultHandler(null);
        open.handleResult(new Result("hello", null, null, BarcodeFormat.QR_CODE));
        settle(300);
        assertEquals(open, ReflectionHelpers.getField(scanner, "mResultHandler"));
        open.handleResult(new Result(link(99), null, null, BarcodeFormat.QR_CODE));
        settle(300);
        assertEquals(open.getString(R.string.open_network_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(OpenAppConfig.get(app).isConfigLoaded());

        open.handleResult(new Result(link(first), null, null, BarcodeFormat.QR_CODE));
        settle(300);
        assertEquals(first, (long) OpenAppConfig.get(app).getConfig().getId());
        // #C8641E quantised to steps of 15
        assertEquals("c35a1e", app.getSharedPreferences("ThemeColors", 0).getString("color", null));
        assertTrue(ShadowFirebaseMessaging.getTopics().contains("Open_Mobile_" + first + "_all"));

        // Another installer's dynamic link, tapped in another app, opens the app with no configuration (as after a log out).
        OpenAppConfig.get(app).deleteConfig(app);
        Intent tapped = new Intent(Intent.ACTION_VIEW, Uri.parse(link(second))).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(OpenActivity.class.getName(), app.getPackageManager().resolveActivity(tapped, 0).activityInfo.name);
        Robolectric.buildActivity(OpenActivity.class, tapped).setup();
        settle(300);
        assertEquals(second, (long) OpenAppConfig.get(app).getConfig().getId());
        assertEquals("1e5ac3", app.getSharedPreferences("ThemeColors", 0).getString("color", null));

        // With a configuration stored, the link opens the app once and loads nothing.
        shadowOf(app).clearNextStartedActivities();
        Robolectric.buildActivity(OpenActivity.class, tapped).setup();
        settle(600);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }
}
