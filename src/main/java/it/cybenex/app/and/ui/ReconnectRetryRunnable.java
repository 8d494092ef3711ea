/*
 * Re-delivers a ReconnectRunnable's saved broadcast to its receiver, restarting the connecting
 * check from the top.
 */
package it.cybenex.app.and.ui;

class ReconnectRetryRunnable implements Runnable {

    final ReconnectRunnable reconnect;

    ReconnectRetryRunnable(ReconnectRunnable reconnect) {
        this.reconnect = reconnect;
    }

    @Override
    public void run() {
        reconnect.receiver.onReceive(reconnect.context, reconnect.intent);
    }
}
