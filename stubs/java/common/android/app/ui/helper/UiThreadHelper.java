// Stand-in of the outside UI helper library's UiThreadHelper, which can't be had: runs code on an
// activity's UI thread.
package common.android.app.ui.helper;

import android.app.Activity;

public class UiThreadHelper {

    /**
     * Runs the runnable at once when already on the UI thread, else posts it there. Nothing
     * happens when the activity is null (e.g. a fragment already detached).
     */
    public static void runOnUiThread(Activity activity, Runnable runnable) {
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }
}
