package it.cybenex.app.and.ui.copy;

/**
 * For a RetryDialogListener, reruns positioning in the mode held by the listener's retry flag:
 * true means identical. For a RetryClickListener, reruns the command selected by fromSource:
 * copyFromSource when true, transmitCopy when false.
 */
class RetryRunnable implements Runnable {
    final RetryDialogListener rdl;
    final RetryClickListener listener;

    RetryRunnable(RetryDialogListener rdl) { this.rdl = rdl; this.listener = null; }

        RetryRunnable(RetryClickListener listener) {
            this.rdl = null;
            this.listener = listener;
        }

    public void run() {
        if (listener != null) {
            if (listener.fromSource) {
                listener.activity.copyFromSource();
            } else {
                listener.activity.transmitCopy();
            }
            return;
        }
        if (rdl.retry)
            rdl.activity.startIdenticalPositionRemote();
        else
            rdl.activity.startPositionRemote();
    }
}
