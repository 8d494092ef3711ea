/*
 * Re-sends the daylight-saving value held by its listener through setDaylightSaving on that
 * listener's activity.
 */
package it.cybenex.app.and.ui.advanced;

class RetryDaylightRunnable implements Runnable
{
    final RetryDaylightListener listener;

    RetryDaylightRunnable(RetryDaylightListener listener)
    {
        this.listener = listener;
    }

    public void run()
    {
        listener.activity.setDaylightSaving(listener.enabled);
    }
}
