/*
 * Posted by RetrySetNameListener on confirm; calls setDeviceName again with the listener's stored
 * name.
 */
package it.cybenex.app.and.ui.advanced;

final class RetrySetNameRunnable implements Runnable {
    final RetrySetNameListener listener;
    RetrySetNameRunnable(RetrySetNameListener listener) { this.listener=listener; }
    @Override
    public void run() {
        listener.activity.setDeviceName(listener.name);
    }
}
