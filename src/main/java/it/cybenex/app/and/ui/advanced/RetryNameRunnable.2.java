package it.cybenex.app.and.ui.advanced;

/**
 * Reruns saveName on the activity with the name captured when the dialog was built.
 */
class RetryNameRunnable implements Runnable {
    final RetryNameClickListener listener;

    RetryNameRunnable(RetryNameClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.activity.saveName(listener.name);
    }
}
