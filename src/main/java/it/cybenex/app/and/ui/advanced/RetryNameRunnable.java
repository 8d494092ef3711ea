package it.cybenex.app.and.ui.advanced;

/**
 * Re-runs the name change with the name held by its listener: setDeviceName for a
 * RetryNameListener, saveName (DeviceLinkAdvancedDetailsActivity) for a RetryNameClickListener.
 */
class RetryNameRunnable implements Runnable
{
    final RetryNameListener listener;
    final RetryNameClickListener clickListener;

    RetryNameRunnable(RetryNameListener listener)
    {
        this.listener = listener;
        this.clickListener = null;
    }

    RetryNameRunnable(RetryNameClickListener listener) {
        this.listener = null;
        this.clickListener = listener;
    }

    public void run()
    {
        if (clickListener != null) {
            clickListener.activity.saveName(clickListener.name);
            return;
        }
        listener.activity.setDeviceName(listener.name);
    }
}
