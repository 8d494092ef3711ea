/*
 * Replays a deferred broadcast: run() calls DeviceRangeReceiver.onReceive again with the saved
 * context and intent, so the connecting check happens afresh.
 */
package it.cybenex.app.and.ui;

import android.content.Context;
import android.content.Intent;

class ReceiveRetryRunnable implements Runnable {

    final DeviceRangeReceiver receiver;
    final Context context;
    final Intent intent;

    ReceiveRetryRunnable(DeviceRangeReceiver receiver, Context context, Intent intent) {
        this.receiver = receiver;
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        receiver.onReceive(context, intent);
    }
}
