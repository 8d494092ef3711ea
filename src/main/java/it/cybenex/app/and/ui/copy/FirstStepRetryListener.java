/*
 * Handles the buttons of the first step's retry dialog: the positive button posts a
 * FirstStepRetryRunnable that repeats the failed operation, and any other button finishes the
 * scanner activity.
 */
package it.cybenex.app.and.ui.copy;

import android.content.DialogInterface;

class FirstStepRetryListener implements DialogInterface.OnClickListener {

    final ScannerFirstStepActivity activity;
    final boolean scan;

    FirstStepRetryListener(ScannerFirstStepActivity activity, boolean scan) {
        this.activity = activity;
        this.scan = scan;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {


        if (which == DialogInterface.BUTTON_POSITIVE) {

            activity.handler.post(new FirstStepRetryRunnable(this));

        } else
            activity.finish();
    }
}
