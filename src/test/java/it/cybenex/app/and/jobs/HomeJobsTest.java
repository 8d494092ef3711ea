/*
 * Runs home-screen jobs under Robolectric against the simulated cloud and the simulated Dory 2002
 * and Solo 1001 set up by DeviceJobTest. The sharing test plays the other people: call() sends
 * HTTP requests to the service, signed with a token issued for that person's phone, and
 * shareFrom() registers them and posts a share to this phone. The Dory and photo tests both begin
 * with home(), which pairs the Dory and returns the MainActivity the setup ends on. until()
 * consumes started intents in order, so each test must wait for screens in the order the app
 * starts them.
 */
package it.cybenex.app.and.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.auth.internal.TokenVerifier;

import host.ble.SimulatedDevice;
import host.ble.SimulatedDevices;
import host.ble.SimulatedDory;
import host.ble.SimulatedSolo;

import it.cybenex.app.and.db.ShareStore;
import it.cybenex.app.and.helper.PictureUtils;
import it.cybenex.app.and.model.ControlUser;
import it.cybenex.app.and.model.Share;
import it.cybenex.app.and.network.NetworkController;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.ActionFragment;
import it.cybenex.app.and.ui.AddRemotesActivity;
import it.cybenex.app.and.ui.AddDoryActivity;
import it.cybenex.app.and.ui.MainActivity;
import it.cybenex.app.and.ui.SharedOrNotActivity;
import it.cybenex.app.and.ui.open.WelcomeOpenActivity;
import it.cybenex.app.and.ui.pairing.SavePinActivity;
import it.cybenex.app.and.ui.share.WaitShareActivity;
import it.cybenex.app.and.ui.tutorial.TutorialActivity;
import it.cybenex.app.and.ui.widget.ActionPagerAdapter;

import androidx.viewpager2.widget.ViewPager2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** First shares arrive, and go again (the tutorial when no page is left); a Solo's and the Dory's pages; a page's photo. */
public class HomeJobsTest extends DeviceJobTest {

    @Override
    protected String devices() {
        // The serials 2002 and 1001 are the ones SimulatedDevices.find looks up, and 12345678 is
        // the code every pair() call in this class passes.
        return "Dory:2002:12345678,Solo:1001:12345678";
    }

    /** The screen of that type, once the app starts it (others it starts meanwhile are passed by). */
    private <T extends Activity> T until(Class<T> type) {
        // Polls up to 100 times with 100 ms settles, about ten seconds in all. Intents of other
        // types are taken off the queue and dropped, so a later until() cannot find them.
        for (int i = 0; i < 100; i++) {
            Intent intent = shadowOf(app).getNextStartedActivity();
            // Implicit intents, such as the camera capture, have no component and are skipped.
            if (intent != null && intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                // The screen is built from the intent the app started, so its extras reach it, as
                // the SHARE_RECEIVED check relies on.
                return Robolectric.buildActivity(type, intent).setup().get();
            }
            settle(100);
        }
        throw new AssertionError(type.getSimpleName() + " did not start");
    }

    /** Another person (their own phone and account) calls the service. */
    private int call(String method, String path, String phone, String body) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // "?key=k" is appended after the path, so a path passed in must not carry a query of its
        // own.
        HttpURLConnection c = (HttpURLConnection) new URL(NetworkController.getBaseUrl() + path + "?key=k").openConnection();
        c.setRequestMethod(method);
        // The token's window runs from ten seconds ago to ten minutes ahead, so it is already
        // valid when the request arrives. Its uid "fb" plus the phone matches the users/firebase
        // path that shareFrom registers.
        c.setRequestProperty("Authorization", "Bearer " + TokenVerifier.issue("fb" + phone, phone, null, now - 10, now + 600));
        c.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes("UTF-8"));
        }
        // Reading the status sends the request. Only the code is returned, and the response body
        // is never read.
        return c.getResponseCode();
    }

    /** That person shares two channels of their device with this phone: a share token for the serial. */
    private void shareFrom(String phone, int serial) throws Exception {
        // The other person is registered before sharing, under the same uid their token carries.
        assertEquals(200, call("POST", "users/firebase/fb" + phone, phone, "{\"phoneNumber\":\"" + phone + "\",\"username\":\"Luigi\"}"));
        // The 43-byte token holds the serial at offsets 3 to 6 and a start time an hour back at
        // offsets 18 to 21, each written low byte first. For serial 1001 (0x03E9), token[3] is
        // 0xE9, token[4] is 0x03, and the rest are 0.
        byte[] token = new byte[43];
        long start = System.currentTimeMillis() / 1000 - 3600;
        for (int i = 0; i < 4; i++) {
            token[3 + i] = (byte) (serial >> (8 * i));
            token[18 + i] = (byte) (start >> (8 * i));
        }
        token[1] = 7;
        token[7] = 3;
        token[22] = (byte) 200;
        String actions = "";
        // Builds two action objects, numbered 0 and 1 and named "Gate 0" and "Gate 1", joined by a
        // comma that goes only before the second.
        for (int n = 0; n < 2; n++) {
            actions += (n > 0 ? "," : "") + "{\"serial\":" + serial + ",\"number\":" + n + ",\"name\":\"Gate " + n + "\",\"icon\":1}";
        }
        // The destination is PHONE, the number this test signs in with, so the share lands on this
        // app.
        assertEquals(200, call("POST", "shares", phone, "{\"deviceSerial\":" + serial + ",\"destinationPhoneNumber\":\"" + PHONE
                + "\",\"shareTokenRaw\":\"" + Base64.getEncoder().encodeToString(token) + "\",\"actions\":[" + actions + "]}"));
    }

    @Test
    public void firstSharesArriveThenGoLeavingTheTutorial() throws Exception {
        signIn();
        ControlUser made = registerOnCloud();
        new it.cybenex.app.and.helper.TopicSubscriber().subscribeUser(app, made.getUid(), null);

        WelcomeOpenActivity welcome = Robolectric.buildActivity(WelcomeOpenActivity.class,
                new Intent(app, WelcomeOpenActivity.class)).setup().get();
        welcome.findViewById(R.id.next_button).performClick();
        next(SharedOrNotActivity.class).findViewById(R.id.sharedornot_share_layout).performClick();
        // The waiting screen shows the registered number and starts nothing until a share arrives.
        WaitShareActivity wait = next(WaitShareActivity.class);
        settle(300);
        assertTrue(((TextView) wait.findViewById(R.id.waitshare_registered_textview)).getText().toString().contains(PHONE));
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        shareFrom("+393339999999", 1001);
        // The first share's arrival moves the app from the waiting screen to the home screen and
        // marks the intent with SHARE_RECEIVED.
        MainActivity main = until(MainActivity.class);
        assertTrue(main.getIntent().getBooleanExtra("SHARE_RECEIVED", false));
        shareFrom("+393338888888", 1002);
        settle(500);
        ViewPager2 pages = main.findViewById(R.id.viewpager);
        // Four pages, from two shares of two channels each.
        assertEquals(4, pages.getAdapter().getItemCount());

        // The two shares arrive together, again and again (each arrival refills the store on the
        // main thread), while the home screen rebuilds its pages on its background thread: no
        // thread fails.
        AtomicReference<Throwable> crash = new AtomicReference<>();
        // The default handler is swapped so that an exception on any thread is recorded rather
        // than lost. It is restored before the assertion, so a failure does not leave the handler
        // replaced.
        Thread.UncaughtExceptionHandler phone = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
        // A snapshot of the two current shares, so every refill puts back the same content.
        ArrayList<Share> two = new ArrayList<>(ShareStore.get().getSharesNew());
        for (int i = 0; i < 20; i++) {
            main.sendBroadcast(new Intent("it.cybenex.app.and.open.share_device_deleted"));
            // Idling the main looper delivers the broadcast before the refills start.
            shadowOf(Looper.getMainLooper()).idle();
            // Fifty refills per round, 1000 in all over 20 rounds, each with a new list.
            for (int k = 0; k < 50; k++) ShareStore.get().setSharesReceived(app, new ArrayList<>(two));
        }
        settle(300);
        Thread.setDefaultUncaughtExceptionHandler(phone);
        assertNull(crash.get());
        assertEquals(4, pages.getAdapter().getItemCount());

        // Both owners take their shares back: with no page left the tutorial shows.
        assertEquals(200, call("DELETE", "shares/" + hosts.cloud.state().getAsJsonArray("shares").get(0).getAsJsonObject().get("id"), "+393339999999", null));
        settle(500);
        // One share gone leaves its two pages.
        assertEquals(2, pages.getAdapter().getItemCount());
        assertEquals(200, call("DELETE", "shares/" + hosts.cloud.state().getAsJsonArray("shares").get(1).getAsJsonObject().get("id"), "+393338888888", null));
        // The tutorial comes first, then its next button leads through the home screen to the
        // welcome screen. The three waits follow that order.
        until(TutorialActivity.class).findViewById(R.id.next_button).performClick();
        until(MainActivity.class);
        until(WelcomeOpenActivity.class);
    }

    /** The Dory paired from Settings' list with its PIN; the home screen that the setup ends on. */
    private MainActivity home() {
        signIn();
        pair("Dory 2002", "12345678");
        // Declining to save the PIN leads on to the Dory's add screen, and confirming that ends on
        // the home screen.
        until(SavePinActivity.class).findViewById(R.id.no_button).performClick();
        until(AddDoryActivity.class).findViewById(R.id.ok_button).performClick();
        MainActivity main = until(MainActivity.class);
        settle(300);
        return main;
    }

    private static void press(Activity main, int id) {
        // The id names a page's container, and the click goes to the open/close button inside it.
        main.findViewById(id).findViewById(R.id.open_close_imagebutton).performClick();
    }

    private boolean doorOpenAfter(Activity main, int id) {
        press(main, id);
        SimulatedDory dory = (SimulatedDory) SimulatedDevices.find(2002);
        // Waits up to five seconds for the door to reach the state the button asks for: open for
        // open_imagebutton, closed for the others. It returns the real state, so a timeout shows
        // up as a failed assertion.
        for (int i = 0; i < 50 && dory.isOpen() != (id == R.id.open_imagebutton); i++) settle(100);
        return dory.isOpen();
    }

    @Test
    public void doryOpensAndClosesAlsoAfterLosingItsClockButNotItsUsers() throws Exception {
        // A Solo with a copied channel, paired before the Dory, whose pairing leaves the phone connected to the Dory.
        SimulatedSolo.Channel gate = ((SimulatedSolo) SimulatedDevices.find(1001)).getChannel(0);
        // The Solo's channel 0 is made a copy with a fixed remote before pairing, so the app pairs
        // it through the remotes screen.
        gate.cloned = true;
        gate.remote = new SimulatedSolo.Remote(SimulatedSolo.RemoteKind.FIXED, 5, 1, 1, 2, 43392, true);
        signIn();
        pair("Solo 1001", "12345678");
        until(SavePinActivity.class).findViewById(R.id.no_button).performClick();
        until(AddRemotesActivity.class).findViewById(R.id.ok_button).performClick();
        MainActivity main = home();
        press(main, R.id.gate_imagebutton);
        // One press of the gate button must reach the channel exactly once.
        for (int i = 0; i < 50 && gate.openings == 0; i++) settle(100);
        assertEquals(1, gate.openings);
        assertTrue(doorOpenAfter(main, R.id.open_imagebutton));
        assertFalse(doorOpenAfter(main, R.id.close_imagebutton));
        // The pause lets the access record reach the cloud before its state is read.
        settle(500);
        assertTrue(hosts.cloud.state().get("accesses").toString().contains("CloseGranted"));

        // The device's clock stopped: the app sets it from the time server, then opens.
        SimulatedDevice dory = SimulatedDevices.find(2002);
        dory.stopClock();
        assertTrue(doorOpenAfter(main, R.id.open_imagebutton));
        // A date on the device shows the app set the clock before opening.
        assertNotNull(dory.getDate());

        // The device forgot its users: the press fails and the button says so.
        dory.forgetUsers();
        press(main, R.id.close_imagebutton);
        settle(1000);
        // The door stays open from the last successful press, because the close press failed.
        assertTrue(((SimulatedDory) dory).isOpen());
        assertTrue(texts(main.findViewById(R.id.close_imagebutton)).contains(main.getString(R.string.button_retry)));
    }

    @Test
    public void photoFromCameraRemovedThenFromGallery() throws Exception {
        // The phone's camera and its camera app are the host's part (Hosts).
        MainActivity main = home();
        // Page 0 is the first action's page, and PictureUtils gives the file its photo is stored
        // in.
        ActionFragment page = ((ActionPagerAdapter) ((ViewPager2) main.findViewById(R.id.viewpager)).getAdapter()).getItem(0);
        File picture = new File(PictureUtils.getPictureFilePath(main, page.getControlAction()));
        ImageView background = page.getView().findViewById(R.id.bg_imageview);

        pick(main, 0);
        Intent capture = shadowOf(app).getNextStartedActivity();
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test plays the camera app, writing the photo where the capture intent's output URI
        // points, under the app's external images folder.
        write(new File(main.getExternalFilesDir(null), "images/" + output.getLastPathSegment()), Color.RED);
        // The result carries no data; the app reads the file it named itself.
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
        settle(300);
        assertTrue(picture.exists());
        assertNotNull(background.getDrawable());

        pick(main, 2);
        settle(300);
        // Choice 2 removes the photo and deletes its file.
        assertFalse(picture.exists());

        pick(main, 1);
        File gallery = new File(main.getCacheDir(), "gallery.jpg");
        write(gallery, Color.BLUE);
        // The gallery's answer is a file URI in the result's data, which the app copies to the
        // page's picture file.
        shadowOf(main).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gallery)));
        settle(300);
        assertTrue(picture.exists());
    }

    /** The page's photo button, then the dialog's choice: camera, gallery or remove. */
    private void pick(MainActivity main, int choice) {
        main.findViewById(R.id.take_photo_imagebutton).performClick();
        settle(100);
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // getChildAt needs the dialog's list to be laid out, which the settle before it allows;
        // choice is both the row and its position.
        items.performItemClick(items.getChildAt(choice), choice, choice);
        settle(100);
    }

    private static void write(File file, int colour) throws Exception {
        // A 64×48 image in one solid colour, saved as JPEG at quality 90.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        // The images folder may not exist yet, so the parent directories are created first.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
