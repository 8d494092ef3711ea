package it.cybenex.app.and.ui.share;

import android.content.DialogInterface;

/**
 * Attached to the result dialog, so any button ends the flow: sendCloseBroadcast() and then the
 * activity finishes, for a CreateSharesTask's result as for a ShareCreator's.
 */
class FinishOnClickListener implements DialogInterface.OnClickListener {
    private final ShowResultRunnable showResultRunnable;

    FinishOnClickListener(ShowResultRunnable showResultRunnable) {
        this.showResultRunnable = showResultRunnable;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        final ShowResultRunnable runnable = showResultRunnable;
        if (runnable.creator != null) {
        runnable.creator.activity.sendCloseBroadcast();
        runnable.creator.activity.finish();
            return;
        }
        // The close broadcast is sent before this activity finishes.
        showResultRunnable.task.activity.sendCloseBroadcast();
        showResultRunnable.task.activity.finish();
    }
}
