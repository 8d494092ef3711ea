// Stand-in for the location side of Google Play services (its geofencing and the phone's position),
// which Robolectric lacks. A Robolectric shadow of the real play-services-location
// LocationServices, registered in src/test/resources/robolectric.properties: its GeofencingClient
// keeps the geofences the app adds, and moveTo() puts the phone at a place as its GPS reports it
// (the system's last known location) and, as Play services would, sends the PendingIntent of each
// geofence the phone entered with the extras GeofencingEvent.fromIntent reads.
package host.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(value = LocationServices.class, isInAndroidSdk = false)
public class ShadowLocationServices {
    /** A geofence the app added, with the PendingIntent it was added with and whether the phone is inside. */
    private static final class Fence {
        final Geofence geofence;
        final PendingIntent intent;
        boolean inside;

        Fence(Geofence geofence, PendingIntent intent) {
            this.geofence = geofence;
            this.intent = intent;
            this.inside = inside(geofence);
        }
    }

    /** The geofences by request id. */
    private static final Map<String, Fence> geofences = new LinkedHashMap<>();
    private static Location phone;

    @Implementation
    protected static GeofencingClient getGeofencingClient(Context context) {
        return new Client();
    }

    static class Client implements GeofencingClient {
        @Override
        public Task<Void> addGeofences(GeofencingRequest request, PendingIntent intent) {
            List<Geofence> entered = new ArrayList<>();
            synchronized (geofences) {
                for (Geofence geofence : request.getGeofences()) {
                    Fence fence = new Fence(geofence, intent);
                    geofences.put(geofence.getRequestId(), fence);
                    if (fence.inside && (request.getInitialTrigger() & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0) entered.add(geofence);
                }
            }
            send(intent, entered);
            return Tasks.forResult(null);
        }

        @Override
        public Task<Void> removeGeofences(PendingIntent intent) {
            synchronized (geofences) {
                geofences.values().removeIf(fence -> fence.intent.equals(intent));
            }
            return Tasks.forResult(null);
        }

        @Override
        public Task<Void> removeGeofences(List<String> ids) {
            synchronized (geofences) {
                geofences.keySet().removeAll(ids);
            }
            return Tasks.forResult(null);
        }

        @Override
        public ApiKey<Api.ApiOptions.NoOptions> getApiKey() {
            return null;
        }
    }

    /** The phone is now at that place: the system's last known location, and the geofences it entered. */
    public static void moveTo(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        Shadows.shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(location);
        Map<PendingIntent, List<Geofence>> entered = new LinkedHashMap<>();
        synchronized (geofences) {
            phone = location;
            for (Fence fence : geofences.values()) {
                boolean inside = inside(fence.geofence);
                if (inside && !fence.inside) entered.computeIfAbsent(fence.intent, k -> new ArrayList<>()).add(fence.geofence);
                fence.inside = inside;
            }
        }
        entered.forEach(ShadowLocationServices::send);
    }

    public static void reset() {
        synchronized (geofences) {
            geofences.clear();
            phone = null;
        }
    }

    private static boolean inside(Geofence geofence) {
        if (phone == null) return false;
        float[] distance = new float[1];
        Location.distanceBetween(phone.getLatitude(), phone.getLongitude(), geofence.getLatitude(), geofence.getLongitude(), distance);
        return distance[0] <= geofence.getRadius();
    }

    /** What Play services sends for an entering transition: the geofences, each a parcel's bytes, and the phone's position. */
    private static void send(PendingIntent intent, List<Geofence> entered) {
        if (entered.isEmpty()) return;
        ArrayList<byte[]> list = new ArrayList<>();
        for (Geofence geofence : entered) {
            Parcel parcel = Parcel.obtain();
            ((Parcelable) geofence).writeToParcel(parcel, 0);
            list.add(parcel.marshall());
            parcel.recycle();
        }
        Intent event = new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", list)
                .putExtra("com.google.android.location.intent.extra.triggering_location", phone);
        try {
            intent.send(RuntimeEnvironment.getApplication(), 0, event);
        } catch (PendingIntent.CanceledException e) {
            // the app cancelled it: nothing is delivered, as on a device
        }
    }
}
