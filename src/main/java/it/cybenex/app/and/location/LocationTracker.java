package it.cybenex.app.and.location;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * The user's switch for the "near a device" notifications: while it is on, the app records where
 * each device is opened and watches those places. Kept across restarts.
 */
public class LocationTracker {

    protected static final String PREFS_NAME = "it.cybenex.app.and.open.location";
    protected static final String KEY_ENABLED = "TRACKING_ENABLED";

    private static LocationTracker mInstance;

    protected final Context context;
    protected final SharedPreferences mSharedPref;

    private LocationTracker(Context context) {
        this.context = context;
        mSharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized LocationTracker getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new LocationTracker(context.getApplicationContext());
        }
        return mInstance;
    }

    public boolean isEnabled() {
        return mSharedPref.getBoolean(KEY_ENABLED, false);
    }

    /**
     * Stored at once (commit), like PrefStore's flags.
     */
    public void setEnabled(boolean enabled) {
        mSharedPref.edit().putBoolean(KEY_ENABLED, enabled).commit();
    }

    /**
     * True when the switch is on and the app may read the fine location, so positions can be
     * recorded.
     */
    public boolean isTracking() {
        return isEnabled() && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
