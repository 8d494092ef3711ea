package it.cybenex.app.and.ui.share;

import android.content.DialogInterface;

/**
 * Acknowledging the result, whatever it was, calls sendCloseBroadcast() and then finishes the
 * activity.
 */
class FinishOnClickListener implements DialogInterface.OnClickListener {
    final ShowResultRunnable runnable;

    FinishOnClickListener(ShowResultRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        runnable.creator.activity.sendCloseBroadcast();
        runnable.creator.activity.finish();
    }
}
