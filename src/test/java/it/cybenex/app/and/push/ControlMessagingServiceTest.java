/*
 * Follows a share-created push all the way through. A share is made for a phone, that phone
 * registers, and the latest push the cloud host recorded is handed to the app's messaging service
 * for the topic it names. The service must then refresh ShareStore with the new share and post
 * exactly one notification with the share-added title.
 */
package it.cybenex.app.and.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.google.gson.JsonObject;

import host.firebase.ShadowFirebaseMessaging;

import it.cybenex.app.and.JobTest;
import it.cybenex.app.and.db.ShareStore;
import it.cybenex.app.and.helper.TopicSubscriber;
import it.cybenex.app.and.model.ControlUser;
import it.cybenex.app.and.model.Share;
import it.cybenex.app.and.network.NetworkController;
import it.cybenex.app.and.network.NetworkControllerTest;
import it.cybenex.app.and.open.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Pushes the cloud sends, handed to the app's messaging service as Firebase would. */
public class ControlMessagingServiceTest extends JobTest {

    @Test
    public void shareCreatedPushRefreshesSharesAndNotifies() throws Exception {
        ControlUser anna = NetworkControllerTest.register("+393331112222", "Anna");
        // The creator has registered and now sends a share for the second phone; the share has no
        // dates set.
        Share share = new Share();
        share.setDeviceSerial(42);
        byte[] token = new byte[32];
        token[3] = 42; // the serial in the token
        share.setShareTokenRaw(token);
        share.setCreatorUid(anna.getUid());
        share.setDestinationPhoneNumber("+393334445555");
        NetworkControllerTest.Result<Boolean> sent = new NetworkControllerTest.Result<>();
        NetworkController.get().createShare(share, sent);
        sent.await();

        // The share waits for Bruno; his registration makes the cloud push it to his topic,
        // which this phone subscribes to as the registration chain does.
        ControlUser bruno = NetworkControllerTest.register("+393334445555", "Bruno");
        // Subscribes this phone to the new user's topic, the one the push is then delivered on.
        new TopicSubscriber().subscribeUser(app, bruno.getUid(), null);
        // Gives the cloud host time to record the push that registration triggers.
        settle(40);
        List<JsonObject> pushes = hosts.cloud.pushes();
        // The last push recorded is the one the registration triggered.
        JsonObject push = pushes.get(pushes.size() - 1);
        Map<String, String> data = new HashMap<>();
        // Data values are copied as strings, the form a Firebase data message carries.
        push.getAsJsonObject("data").entrySet().forEach(e -> data.put(e.getKey(), e.getValue().getAsString()));
        assertEquals("shareCreated", data.get("type"));
        assertTrue(ShadowFirebaseMessaging.deliver(push.get("topic").getAsString(), data));

        // The refresh runs asynchronously, so wait up to 250 rounds for a new share to appear.
        for (int i = 0; i < 250 && ShareStore.get().getSharesNew().isEmpty(); i++) {
            settle(20);
        }
        assertEquals(1, ShareStore.get().getSharesNew().size());
        // The serial is read back from the share's token, not from its device serial field.
        assertEquals(42, ShareStore.get().getSharesNew().get(0).getShareToken().getSerial());
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        // Exactly one notification, so the push was handled once.
        assertEquals(1, shown.size());
        assertEquals(app.getString(R.string.share_added_notification_title), shadowOf(shown.get(0)).getContentTitle());
    }
}
