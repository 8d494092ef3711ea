package it.cybenex.app.and.helper;

import android.content.Context;
import android.provider.Settings;

/**
 * Identifies this phone in support requests.
 */
public class DeviceInfoHelper {

    /**
     * The ANDROID_ID of this phone (per app signing key and user); null if the system has none.
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
