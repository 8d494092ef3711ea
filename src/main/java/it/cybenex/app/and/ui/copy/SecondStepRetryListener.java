/*
 * Handles the second step's retry dialog: the positive button posts a SecondStepRetryRunnable that
 * repeats the failed call, and any other button finishes the scanner activity.
 */
package it.cybenex.app.and.ui.copy;

import android.content.DialogInterface;

class SecondStepRetryListener implements DialogInterface.OnClickListener {

    final ScannerSecondStepActivity activity;
    final boolean pair;

    SecondStepRetryListener(ScannerSecondStepActivity activity, boolean pair) {
        this.activity = activity;
        this.pair = pair;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        if (which == DialogInterface.BUTTON_POSITIVE) {

            activity.handler.post(new SecondStepRetryRunnable(this));

        } else
            activity.finish();
    }
}
