/*
 * Handles the positioning error dialog: the positive button posts a RetryRunnable to the
 * activity's handler, and any other button finishes the activity.
 */
package it.cybenex.app.and.ui.copy;

class RetryDialogListener implements android.content.DialogInterface.OnClickListener {
    final PositionRemoteActivity activity;
    /**
     * Holds the identical-mode flag.
     */
    final boolean retry;

    RetryDialogListener(PositionRemoteActivity activity, boolean retry) {
        this.activity = activity;
        this.retry = retry;
    }

    @Override
    public void onClick(android.content.DialogInterface dialog, int which) {
        if (which == android.content.DialogInterface.BUTTON_POSITIVE) {
            activity.handler.post(new RetryRunnable(this));
        }
        else
            activity.finish();
   }
}
