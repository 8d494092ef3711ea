package it.cybenex.app.and.ui.advanced;

/**
 * Re-runs setDeviceName with the name held by its listener.
 */
class RetryNameRunnable implements Runnable
{
    final RetryNameListener listener;

    RetryNameRunnable(RetryNameListener listener)
    {
        this.listener = listener;
    }

    public void run()
    {
        listener.activity.setDeviceName(listener.name);
    }
}
