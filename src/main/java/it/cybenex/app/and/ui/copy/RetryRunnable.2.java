package it.cybenex.app.and.ui.copy;

/**
 * Reruns the command selected by fromSource: copyFromSource when true, transmitCopy when false.
 */
class RetryRunnable implements Runnable {

        final RetryClickListener listener;
        RetryRunnable(RetryClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            if (listener.fromSource) {
                listener.activity.copyFromSource();
            } else {
                listener.activity.transmitCopy();
            }
        }
    }
