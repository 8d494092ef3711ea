// Stand-in for Firebase Cloud Messaging's server side, reached on a device through Google Play
// services, which Robolectric lacks (there the real FirebaseMessaging leaves topic tasks pending
// for ever). A Robolectric shadow of the real com.google.firebase.messaging.FirebaseMessaging,
// registered in src/test/resources/robolectric.properties: it keeps the topics this device is
// subscribed to, and deliver() hands a push sent to one of them to the app's messaging service,
// as Firebase's server would.
package host.firebase;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

@Implements(value = FirebaseMessaging.class, isInAndroidSdk = false)
public class ShadowFirebaseMessaging {
    private static final Set<String> topics = new TreeSet<>();

    @Implementation
    protected Task<Void> subscribeToTopic(String topic) {
        String name = checked(topic);
        if (name == null) return Tasks.forException(new IllegalArgumentException("Invalid topic name: " + topic));
        synchronized (topics) {
            topics.add(name);
        }
        return Tasks.forResult(null);
    }

    @Implementation
    protected Task<Void> unsubscribeFromTopic(String topic) {
        String name = checked(topic);
        if (name == null) return Tasks.forException(new IllegalArgumentException("Invalid topic name: " + topic));
        synchronized (topics) {
            topics.remove(name);
        }
        return Tasks.forResult(null);
    }

    /** The topics this device is subscribed to. */
    public static Set<String> getTopics() {
        synchronized (topics) {
            return new TreeSet<>(topics);
        }
    }

    /**
     * Hands a data push sent to the topic to the app's service for com.google.firebase.MESSAGING_EVENT
     * (the one of highest priority, as Firebase picks it), when this device is subscribed to the
     * topic. Returns whether it was delivered.
     */
    public static boolean deliver(String topic, Map<String, String> data) {
        if (!getTopics().contains(checked(topic))) return false;
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        ResolveInfo best = null;
        for (ResolveInfo info : app.getPackageManager().queryIntentServices(intent, 0)) {
            if (best == null || info.priority > best.priority) best = info;
        }
        if (best == null) return false;
        try {
            Class<? extends FirebaseMessagingService> service =
                    Class.forName(best.serviceInfo.name).asSubclass(FirebaseMessagingService.class);
            RemoteMessage message = new RemoteMessage.Builder("/topics/" + checked(topic)).setData(data).build();
            Robolectric.buildService(service).create().get().onMessageReceived(message);
            return true;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * For a test's @After (Robolectric runs no resetter of a shadow registered by configuration):
     * no topics, and no FirebaseApp, which would keep the finished test's context and, through it,
     * the Firebase Auth stand-in's signed-in user; the next ControlApp.onCreate starts afresh.
     */
    public static void reset() {
        synchronized (topics) {
            topics.clear();
        }
        FirebaseApp.clearInstancesForTest();
    }

    /** Firebase's rule: an optional "/topics/" prefix, then 1 to 900 of [a-zA-Z0-9-_.~%]. */
    private static String checked(String topic) {
        if (topic == null) return null;
        String name = topic.startsWith("/topics/") ? topic.substring(8) : topic;
        return name.matches("[a-zA-Z0-9-_.~%]{1,900}") ? name : null;
    }
}
