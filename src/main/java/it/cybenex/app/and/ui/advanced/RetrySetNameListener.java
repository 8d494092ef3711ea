/*
 * Handles the buttons of the name retry dialog shown by retrySetName. Only the positive button
 * acts: it posts a RetrySetNameRunnable to the activity's handler, carrying the same name to send
 * again.
 */
package it.cybenex.app.and.ui.advanced;

import android.content.DialogInterface;

final class RetrySetNameListener implements DialogInterface.OnClickListener {
    final DeviceGateAdvancedDetailsActivity activity;
    final String name;

    RetrySetNameListener(DeviceGateAdvancedDetailsActivity activity, String name) {
        this.activity = activity;
        this.name=name;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                activity.handler.post(new RetrySetNameRunnable(this));
                break;
        }
    }
}
