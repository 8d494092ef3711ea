package it.cybenex.app.and.location;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;

import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.helper.LocationHelper;
import it.cybenex.app.and.model.ControlDevice;

/**
 * Started after a device has opened: stores where the phone is now as the device's position, and
 * watches the new position while the tracker is on.
 */
public class UpdateDevicePositionService extends Service {

    public static final String EXTRA_DEVICE_ADDRESS = "extra_device_address";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            updatePosition(intent.getStringExtra(EXTRA_DEVICE_ADDRESS));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * Does nothing for an unknown device or when no position is known.
     */
    protected void updatePosition(String address) {
        DeviceStore.init(getApplicationContext());
        ControlDevice device = DeviceStore.get().getByAddress(address);
        Location location = LocationHelper.getLastKnownLocation(this);
        if (device == null || location == null) {
            return;
        }
        device.setLatitude(location.getLatitude());
        device.setLongitude(location.getLongitude());
        DeviceStore.get().addOrUpdate(getApplicationContext(), device);
        if (LocationTracker.getInstance(this).isEnabled()) {
            new GeofenceManager(getApplicationContext()).registerGeofences(DeviceStore.get().getDevices());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
