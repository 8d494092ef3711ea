/*
 * Handles the device-disconnected broadcast that MainActivity registers. While DeviceManager
 * reports a connection in progress, it replays itself 1000 ms later through ReceiveRetryRunnable;
 * otherwise it posts ReconnectRunnable after 250 ms, both on the activity's retryHandler.
 */
package it.cybenex.app.and.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import it.cybenex.app.and.DeviceManager;

class DeviceRangeReceiver extends BroadcastReceiver {

    final MainActivity activity;

    DeviceRangeReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (DeviceManager.getInstance().isConnecting()) {
            // try again
            activity.retryHandler.postDelayed(new ReceiveRetryRunnable(this, context, intent), 1000);
        } else {
            activity.retryHandler.postDelayed(new ReconnectRunnable(this, context, intent), 250);
        }
    }
}
