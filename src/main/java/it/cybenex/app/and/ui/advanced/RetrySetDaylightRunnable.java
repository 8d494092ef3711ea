/*
 * Posted on confirm by RetrySetDaylightListener; calls setDaylightSaving with the flag that
 * listener stored.
 */
package it.cybenex.app.and.ui.advanced;

final class RetrySetDaylightRunnable implements Runnable {
    final RetrySetDaylightListener listener;
    RetrySetDaylightRunnable(RetrySetDaylightListener listener) { this.listener=listener; }
    @Override
    public void run() {
        listener.activity.setDaylightSaving(listener.daylight);
    }
}
