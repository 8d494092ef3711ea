package it.cybenex.app.and.ui.copy;

/**
 * Reruns positioning in the mode held by the listener's retry flag: true means identical.
 */
class RetryRunnable implements Runnable {
    final RetryDialogListener rdl;

    RetryRunnable(RetryDialogListener rdl) { this.rdl = rdl; }

    public void run() {
        if (rdl.retry)
            rdl.activity.startIdenticalPositionRemote();
        else
            rdl.activity.startPositionRemote();
    }
}
