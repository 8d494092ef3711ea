package it.cybenex.app.and.ui.share;

import android.content.DialogInterface;

/**
 * Attached to the result dialog, so any button ends the flow.
 */
class FinishOnClickListener implements DialogInterface.OnClickListener {
    private final ShowResultRunnable showResultRunnable;

    FinishOnClickListener(ShowResultRunnable showResultRunnable) {
        this.showResultRunnable = showResultRunnable;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The close broadcast is sent before this activity finishes.
        showResultRunnable.task.activity.sendCloseBroadcast();
        showResultRunnable.task.activity.finish();
    }
}
