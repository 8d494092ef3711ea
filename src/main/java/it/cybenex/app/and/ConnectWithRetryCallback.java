/*
 * Handles the outcome of a connection attempt for a caller blocked on a shared latch. A success or
 * a final failure sets the shared flag, clears the manager's connecting flag and releases the
 * latch. A failure that comes early starts one more direct attempt, and RetryConnectCallback
 * reports that attempt's result through this object's fields.
 */
package it.cybenex.app.and;

import android.content.Context;

import common.android.util.log.Logger;

import it.cybenex.app.and.model.ControlDevice;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

class ConnectWithRetryCallback implements DeviceManager.ConnectCallback {
    final DeviceManager manager;
    final ControlDevice device;
    final AtomicBoolean isConnected;
    final CountDownLatch latch;
    /**
     * Time the first attempt began, in epoch milliseconds. It is compared with
     * System.currentTimeMillis to decide whether a retry is still allowed.
     */
    final long startTime;
    final Context context;

    ConnectWithRetryCallback(DeviceManager manager, ControlDevice device, AtomicBoolean isConnected, CountDownLatch latch, long startTime, Context context) {
        this.manager = manager;
        this.device = device;
        this.isConnected = isConnected;
        this.latch = latch;
        this.startTime = startTime;
        this.context = context;
    }

    @Override
    public void onConnected() {
        Logger.debug(DeviceManager.TAG, "connection success");
        manager.connecting = false;
        manager.recordLastConnect(device.getAddress(), System.currentTimeMillis());
        isConnected.set(true);
        // The countdown comes after isConnected is set, so the thread waiting on the latch reads
        // the final value.
        latch.countDown();
    }

    @Override
    public void onFailure() {
        Logger.debug(DeviceManager.TAG, "connection error");
        manager.disconnectDevice();

        long elapsedTime = System.currentTimeMillis() - startTime;
        Logger.debug(DeviceManager.TAG, "connection elapsedTime: " + elapsedTime + "ms");
        // retry once only if the first attempt failed within 8 seconds
        if (elapsedTime > 8000L) {
            Logger.debug(DeviceManager.TAG, "connection no retry");
            manager.connecting = false;
            isConnected.set(false);
            latch.countDown();
        } else {
            Logger.debug(DeviceManager.TAG, "connection retrying");
            manager.connectDirectly(context, device.getAddress(), new RetryConnectCallback(this));
        }
    }
}
