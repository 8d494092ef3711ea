package it.cybenex.app.and.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import it.cybenex.app.and.model.ControlDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches a circle around each device whose position is known, through Play services'
 * geofencing. Entering one starts GeofenceService with the device's serial as the geofence id.
 */
public class GeofenceManager {

    protected static final String TAG = "GeofenceManager";

    /**
     * Radius of the watched circle around a device, in meters.
     */
    public static final float GEOFENCE_RADIUS_METERS = 100;

    protected final Context context;
    protected final GeofencingClient geofencingClient;

    public GeofenceManager(Context context) {
        this.context = context;
        this.geofencingClient = LocationServices.getGeofencingClient(context);
    }

    /**
     * Replaces the watched places with those of the given devices; devices without a position are
     * left out. Without the location permission nothing is watched.
     */
    public void registerGeofences(List<ControlDevice> devices) {
        List<Geofence> geofences = new ArrayList<>();
        for (ControlDevice device : devices) {
            if (!device.hasLocation()) {
                continue;
            }
            geofences.add(new Geofence.Builder()
                    .setRequestId(String.valueOf(device.getSerial()))
                    .setCircularRegion(device.getLatitude(), device.getLongitude(), GEOFENCE_RADIUS_METERS)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                    .build());
        }
        unregisterGeofences();
        if (geofences.isEmpty()) {
            return;
        }
        GeofencingRequest request = new GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .addGeofences(geofences)
                .build();
        try {
            geofencingClient.addGeofences(request, getPendingIntent());
        } catch (SecurityException e) {
            Log.w(TAG, "no location permission, geofences not added", e);
        }
    }

    public void unregisterGeofences() {
        geofencingClient.removeGeofences(getPendingIntent());
    }

    /**
     * The same request code and intent every time, so removeGeofences finds what addGeofences
     * registered. Play services fills the intent, so it must stay mutable.
     */
    protected PendingIntent getPendingIntent() {
        Intent intent = new Intent(context, GeofenceService.class);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
        return PendingIntent.getService(context, 0, intent, flags);
    }
}
