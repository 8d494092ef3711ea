/*
 * Repeats the first step's failed operation on the handler: scanDevice when the listener's scan
 * flag is true, otherwise rescanDevice.
 */
package it.cybenex.app.and.ui.copy;

class FirstStepRetryRunnable implements Runnable {

    final FirstStepRetryListener listener;

    FirstStepRetryRunnable(FirstStepRetryListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener.scan)
            listener.activity.scanDevice();
        else
            listener.activity.rescanDevice();
    }
}
