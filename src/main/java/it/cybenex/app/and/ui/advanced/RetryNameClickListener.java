/*
 * Dialog listener for the rename failure prompt: a positive answer posts a RetryNameRunnable built
 * from this listener to the activity's handler, and any other button does nothing.
 */
package it.cybenex.app.and.ui.advanced;

import android.content.DialogInterface;

class RetryNameClickListener implements DialogInterface.OnClickListener {
    final DeviceLinkAdvancedDetailsActivity activity;
    final String name;

    RetryNameClickListener(DeviceLinkAdvancedDetailsActivity activity, String name) {
        this.activity = activity;
        this.name = name;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            activity.handler.post(new RetryNameRunnable(this));
        }
    }
}
