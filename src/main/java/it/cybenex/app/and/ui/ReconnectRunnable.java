/*
 * Restarts Bluetooth discovery once DeviceManager is no longer connecting. If it still is, it
 * posts a ReconnectRetryRunnable on the activity's retryHandler after 1000 ms, which replays the
 * broadcast through DeviceRangeReceiver.
 */
package it.cybenex.app.and.ui;

import android.content.Context;
import android.content.Intent;

import it.cybenex.app.and.DeviceManager;

class ReconnectRunnable implements Runnable {

    final DeviceRangeReceiver receiver;
    final Context context;
    final Intent intent;

    ReconnectRunnable(DeviceRangeReceiver receiver, Context context, Intent intent) {
        this.receiver = receiver;
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        if (!DeviceManager.getInstance().isConnecting()) {
            DeviceManager.getInstance().startDiscovery();
        } else {
            receiver.activity.retryHandler.postDelayed(new ReconnectRetryRunnable(this), 1000);
        }
    }
}
