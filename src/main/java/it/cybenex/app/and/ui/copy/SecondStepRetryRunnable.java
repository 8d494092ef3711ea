/*
 * Repeats the second step's failed call on the handler: pairDevice when pair is true, otherwise
 * rescanDevice.
 */
package it.cybenex.app.and.ui.copy;

class SecondStepRetryRunnable implements Runnable {

    final SecondStepRetryListener listener;

    SecondStepRetryRunnable(SecondStepRetryListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener.pair)
            listener.activity.pairDevice();
        else
            listener.activity.rescanDevice();
    }
}
