package it.cybenex.app.and.location;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.helper.NotificationHelper;
import it.cybenex.app.and.model.ControlDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * On entering a device's geofence, shows the notification with that device's actions. Started
 * with EXTRA_CLEAR_NOTIFICATION set to true, removes it instead.
 */
public class GeofenceService extends Service {

    /**
     * Spelt as SettingsActivity sends it.
     */
    public static final String EXTRA_CLEAR_NOTIFICATION = "ClearNofitifcation";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (intent.getBooleanExtra(EXTRA_CLEAR_NOTIFICATION, false)) {
                NotificationHelper.cancelAll(this);
            } else {
                showNearDevices(GeofencingEvent.fromIntent(intent));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * The geofence ids are the serials GeofenceManager gave them; serials no longer stored are
     * skipped.
     */
    protected void showNearDevices(GeofencingEvent event) {
        if (event == null || event.hasError() || event.getGeofenceTransition() != Geofence.GEOFENCE_TRANSITION_ENTER) {
            return;
        }
        DeviceStore.init(getApplicationContext());
        List<ControlDevice> devices = new ArrayList<>();
        for (Geofence geofence : event.getTriggeringGeofences()) {
            ControlDevice device = DeviceStore.get().getBySerial(Integer.parseInt(geofence.getRequestId()));
            if (device != null) {
                devices.add(device);
            }
        }
        if (!devices.isEmpty()) {
            NotificationHelper.showActionsNotification(this, devices);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
