/*
 * Handles the buttons of the daylight retry dialog shown by retrySetDaylightSaving. On the
 * positive button it posts a RetrySetDaylightRunnable to the activity's handler, carrying the flag
 * to send again; other buttons do nothing here.
 */
package it.cybenex.app.and.ui.advanced;

import android.content.DialogInterface;

final class RetrySetDaylightListener implements DialogInterface.OnClickListener {
    final DeviceGateAdvancedDetailsActivity activity;
    final boolean daylight;

    RetrySetDaylightListener(DeviceGateAdvancedDetailsActivity activity, boolean daylight) {
        this.activity = activity;
        this.daylight=daylight;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                activity.handler.post(new RetrySetDaylightRunnable(this));
                break;
        }
    }
}
