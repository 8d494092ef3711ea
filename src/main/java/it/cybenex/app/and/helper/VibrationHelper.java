/*
 * Short haptic feedback helpers. Any failure, including a missing vibrator service, is swallowed.
 */
package it.cybenex.app.and.helper;

import android.content.Context;
import android.os.Vibrator;

public class VibrationHelper {
    public static void vibrateShort(Context context) {
        try {
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrates once for 50 ms.
            v.vibrate(50);
        } catch (Exception ex) {
            // pass
        }
    }

    public static void vibratePattern(Context context) {
        try {
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            long[] pattern = { 0, // start immediately
                    60,
                    80,
                    60,
                    80,
                    60,
                    80};
            // After the initial delay the pattern alternates on and off times, giving three 60 ms
            // pulses separated by 80 ms pauses; -1 plays it once without repeating.
            v.vibrate(pattern, -1);
        } catch (Exception ex) {
            // pass
        }
    }

}
