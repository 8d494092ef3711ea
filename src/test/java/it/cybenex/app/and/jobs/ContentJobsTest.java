/*
 * Tests for the screens reached from Settings and from the integrations and smart-home lists, run
 * against a simulated cloud in hosts.cloud. Each test signs in with a configuration given by two
 * booleans and seeds the cloud's data. It builds the first screen directly, then takes each screen
 * it starts through next. Lists load asynchronously, so the test waits on adapter counts before
 * clicking an item. The checks read web view contents, dialog texts, outgoing intents and the JSON
 * state the simulated cloud records.
 */
package it.cybenex.app.and.jobs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ListView;

import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.SettingsActivity;
import it.cybenex.app.and.ui.open.OpenContentsActivity;
import it.cybenex.app.and.ui.open.OpenNotificationDetailsActivity;
import it.cybenex.app.and.ui.open.OpenNotificationsActivity;
import it.cybenex.app.and.ui.open.OpenPageActivity;
import it.cybenex.app.and.ui.integration.AlexaIntegrationActivity;
import it.cybenex.app.and.ui.integration.GoogleIntegrationActivity;
import it.cybenex.app.and.ui.integration.InsertIntegrationPinActivity;
import it.cybenex.app.and.ui.integration.IntegrationGuideActivity;
import it.cybenex.app.and.ui.integration.IntegrationsActivity;
import it.cybenex.app.and.ui.smarthome.HomeListActivity;
import it.cybenex.app.and.ui.smarthome.RoomListActivity;
import it.cybenex.app.and.ui.support.RequestSupportActivity;

import com.google.gson.JsonArray;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Installer content, support, integrations, smart home. */
public class ContentJobsTest extends SignedInJobTest {

    /** The installer's messages, files and custom page, from Settings. */
    @Test
    public void installerContent() {
        signIn(configuration(true, true));
        // Two messages are added in order. The list shows the newest first, so item 0 must be the
        // second one, "Maintenance".
        hosts.cloud.addOpenAppMessage(config, "Hello", "First", "<p>first</p>");
        hosts.cloud.addOpenAppMessage(config, "Maintenance", "Second", "<p>second</p>");
        // putFile returns the address of the stored file, and the view intent opened for the first
        // file must carry exactly that address.
        String manual = hosts.cloud.putFile("manual.txt", "Gate manual");
        hosts.cloud.addOpenAppFile(config, "Manual", "Gate manual", manual, "manual.txt");
        // The second file is only needed so that the list holds two entries.
        hosts.cloud.addOpenAppFile(config, "Prices", "Price list", "http://127.0.0.1:1/prices.pdf", "prices.pdf");
        hosts.cloud.setOpenAppPage(config, "Offers page", "<h1>Offers</h1>");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup().get();
        // The Settings label for the custom page is checked before any page is opened.
        assertEquals("Our offers", text(settings, R.id.title_page_textview));

        click(settings, R.id.notification_button);
        OpenNotificationsActivity messages = next(OpenNotificationsActivity.class);
        ListView list = messages.findViewById(R.id.listview);
        // The adapter fills after the screen is built. Clicking earlier would find no item 0.
        await(() -> list.getAdapter().getCount() == 2);
        Shadows.shadowOf(list).performItemClick(0); // the newest first
        OpenNotificationDetailsActivity details = next(OpenNotificationDetailsActivity.class);
        assertEquals("Maintenance", details.getTitle().toString());
        // The message body reaches the web view through loadDataWithBaseURL, so the shadow's last
        // loaded data is the raw HTML.
        assertEquals("<p>second</p>", Shadows.shadowOf((WebView) details.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data);

        click(settings, R.id.contents_button);
        ListView files = next(OpenContentsActivity.class).findViewById(R.id.listview);
        await(() -> files.getAdapter().getCount() == 2);
        Shadows.shadowOf(files).performItemClick(0);
        // A file is not shown in the app. Its tap starts an ACTION_VIEW intent for the file's
        // address.
        Intent view = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(manual, view.getDataString());

        click(settings, R.id.settings_page_button);
        OpenPageActivity page = next(OpenPageActivity.class);
        // The page title arrives with the page, so the test waits until the title equals the
        // configured one.
        await(() -> "Offers page".contentEquals(page.getTitle()));
        assertEquals("<h1>Offers</h1>", Shadows.shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data);
    }

    /** A support request from Settings, first with the camera cancelled, which asks for a photo again, then with one. */
    @Test
    public void supportRequest() throws Exception {
        // With this configuration the Settings screen must show the support button, as checked
        // next.
        signIn(configuration(false, true));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup().get();
        assertTrue(settings.findViewById(R.id.settings_support_button).isShown());
        // Two rounds. The first cancels the camera and gives an e-mail. The second takes a photo
        // at once and finds the e-mail already known.
        for (boolean photo : new boolean[]{false, true}) {
            click(settings, R.id.settings_support_button);
            RequestSupportActivity support = next(RequestSupportActivity.class);
            // Sending with no problem text must be refused with the error dialog.
            click(support, R.id.request_button);
            assertTrue(dialogText().contains(support.getString(R.string.requestsupport_message_error)));
            ((EditText) support.findViewById(R.id.problem_edittext)).setText(photo ? "Remote lost" : "Gate does not open");
            click(support, R.id.take_photo_button);
            Intent capture = Shadows.shadowOf(app).getNextStartedActivity();
            if (!photo) { // a cancelled capture leaves no photo to send, and the request asks for one
                // A cancelled capture leaves no image, so the next send is refused with the photo
                // error, and the camera is opened again.
                Shadows.shadowOf(support).receiveResult(capture, Activity.RESULT_CANCELED, null);
                click(support, R.id.request_button);
                assertTrue(dialogText(), dialogText().contains(support.getString(R.string.requestsupport_photo_error)));
                positive();
                click(support, R.id.take_photo_button);
                capture = Shadows.shadowOf(app).getNextStartedActivity();
            }
            // The JPEG is written where the app looks for the captured photo before the result is
            // delivered. An 800 × 600 image at quality 80 makes imageData far longer than the 100
            // characters checked later.
            File file = new File(app.getExternalFilesDir(null), "images/support_request.jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
            }
            Shadows.shadowOf(support).receiveResult(capture, Activity.RESULT_OK, null);
            // The terms are opened and accepted with the positive button before the request can
            // go.
            click(support, R.id.terms_button);
            settle(100);
            positive();
            if (!photo) { // the user has no e-mail yet: it is asked for and checked
                ((EditText) support.findViewById(R.id.email_edittext)).setText("mario@");
                click(support, R.id.request_button);
                assertTrue(dialogText(), dialogText().contains(support.getString(R.string.requestsupport_email_error)));
                ((EditText) support.findViewById(R.id.email_edittext)).setText("mario@example.com");
            } else {
                // The e-mail saved in the first round hides the field in the second.
                assertFalse(support.findViewById(R.id.email_edittext).isShown());
            }
            click(support, R.id.request_button);
            // Polls until the sent dialog appears. Confirming it closes the support screen.
            await(() -> dialogText() != null && dialogText().contains(support.getString(R.string.requestsupport_request_sent)));
            positive();
            assertTrue(support.isFinishing());
        }
        // Requests are stored in sending order, so entry 0 is the first round's "Gate does not
        // open". Both entries carry image data.
        JsonArray requests = hosts.cloud.state().getAsJsonArray("supportRequests");
        assertEquals(2, requests.size());
        assertEquals("Gate does not open", requests.get(0).getAsJsonObject().get("message").getAsString());
        assertTrue(requests.get(0).getAsJsonObject().get("imageData").getAsString().length() > 100);
        assertTrue(requests.get(1).getAsJsonObject().get("imageData").getAsString().length() > 100);
        assertEquals("mario@example.com", hosts.cloud.user(PHONE).get("email").getAsString());
    }

    private void pin(Activity screen, int... keys) {
        // Taps each key in order, then the keyboard's done key.
        for (int key : keys) click(screen, key);
        click(screen, R.id.keyboard_done);
    }

    /** Google Home and Alexa PINs set (a short one refused) and removed, devices updated, the Siri guide. */
    @Test
    public void integrations() {
        signIn(configuration(false, false));
        IntegrationsActivity hub = Robolectric.buildActivity(IntegrationsActivity.class, new Intent(app, IntegrationsActivity.class)).setup().get();
        click(hub, R.id.google_button);
        GoogleIntegrationActivity google = next(GoogleIntegrationActivity.class);
        click(google, R.id.set_pin_button);
        InsertIntegrationPinActivity googlePin = next(InsertIntegrationPinActivity.class);
        // Two digits are refused as a wrong PIN.
        pin(googlePin, R.id.keyboard_one, R.id.keyboard_two);
        assertTrue(dialogText().contains(googlePin.getString(R.string.insertintegrationpin_wrong_pin)));
        positive();
        // The earlier 1 and 2 stay entered, so adding 3 and 4 sends 1234, the value then stored as
        // googlePinCode.
        pin(googlePin, R.id.keyboard_three, R.id.keyboard_four);
        await(() -> googlePin.getString(R.string.insertintegrationpin_pincode_set).equals(dialogTitleOrMessage()));
        positive();
        assertTrue(googlePin.isFinishing());
        assertEquals(1234, hosts.cloud.state().getAsJsonArray("users").get(0).getAsJsonObject().get("googlePinCode").getAsInt());
        click(google, R.id.update_integrations_button);
        await(() -> google.getString(R.string.googleintegration_devices_updated).equals(dialogTitleOrMessage()));

        click(hub, R.id.alexa_button);
        AlexaIntegrationActivity alexa = next(AlexaIntegrationActivity.class);
        click(alexa, R.id.set_pin_button);
        InsertIntegrationPinActivity alexaPin = next(InsertIntegrationPinActivity.class);
        // Four digits 9, 9, 1, 2 are accepted at once and stored as 9912.
        pin(alexaPin, R.id.keyboard_nine, R.id.keyboard_nine, R.id.keyboard_one, R.id.keyboard_two);
        await(() -> alexaPin.getString(R.string.insertintegrationpin_pincode_set).equals(dialogTitleOrMessage()));
        assertEquals(9912, hosts.cloud.state().getAsJsonArray("users").get(0).getAsJsonObject().get("alexaPinCode").getAsInt());
        click(alexa, R.id.set_pin_button);
        InsertIntegrationPinActivity removal = next(InsertIntegrationPinActivity.class);
        // The remove item in the menu clears the PIN, which the cloud then keeps as JSON null.
        Shadows.shadowOf(removal).clickMenuItem(R.id.action_remove_pin);
        await(() -> removal.getString(R.string.insertintegrationpin_pincode_removed).equals(dialogTitleOrMessage()));
        assertTrue(hosts.cloud.state().getAsJsonArray("users").get(0).getAsJsonObject().get("alexaPinCode").isJsonNull());
        click(alexa, R.id.update_integrations_button);
        // One sync comes from the Google update, one from this Alexa update.
        await(() -> hosts.cloud.state().getAsJsonArray("integrationSyncs").size() == 2);

        click(hub, R.id.siri_button);
        IntegrationGuideActivity siri = next(IntegrationGuideActivity.class);
        assertEquals(siri.getString(R.string.integrationguide_siri_title), siri.getTitle().toString());
        // The Siri guide loads the address held in the app's string resources into its web view.
        assertEquals(siri.getString(R.string.integrationguide_siri_url), Shadows.shadowOf((WebView) siri.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    /** The user's homes (seeded by the smart-home service) and a home's rooms. */
    @Test
    public void smartHome() {
        signIn(configuration(false, false));
        // Three homes are seeded: one for uid, one for PHONE and one for another user. The list
        // must show only the first two.
        long seaside = hosts.cloud.addHome(uid, "Seaside house");
        hosts.cloud.addHome(PHONE, "City flat"); // made for the phone, as the start seeds it
        hosts.cloud.addHome("someone-else", "Not mine");
        hosts.cloud.addRoom(seaside, "Kitchen");
        hosts.cloud.addRoom(seaside, "Garage");
        HomeListActivity homes = Robolectric.buildActivity(HomeListActivity.class, new Intent(app, HomeListActivity.class)).setup().get();
        ListView list = homes.findViewById(R.id.home_listview);
        // Item 0 is the home whose rooms come back with two entries.
        await(() -> list.getAdapter().getCount() == 2);
        Shadows.shadowOf(list).performItemClick(0);
        RoomListActivity rooms = next(RoomListActivity.class);
        ListView roomList = rooms.findViewById(R.id.room_listview);
        await(() -> roomList.getAdapter().getCount() == 2);
        // Rooms keep their insertion order, so "Kitchen" is at 0 and "Garage" at 1.
        assertEquals("Garage", ((TextView) roomList.getAdapter().getView(1, null, roomList).findViewById(R.id.name_textview)).getText().toString());
        Shadows.shadowOf(list).performItemClick(1); // a home without rooms: its screen closes
        RoomListActivity empty = next(RoomListActivity.class);
        // Waits until the room screen of the home with no rooms finishes by itself.
        await(empty::isFinishing);
    }
}
