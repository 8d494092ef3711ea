/*
 * Reports the second and final connection attempt back through the ConnectWithRetryCallback that
 * started it, reusing its manager, device, shared flag and latch.
 */
package it.cybenex.app.and;

import common.android.util.log.Logger;

class RetryConnectCallback implements DeviceManager.ConnectCallback {
    final ConnectWithRetryCallback owner;

    RetryConnectCallback(ConnectWithRetryCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onConnected() {
        Logger.debug(DeviceManager.TAG, "connection success on retry");
        owner.manager.connecting = false;
        owner.manager.recordLastConnect(owner.device.getAddress(), System.currentTimeMillis());
        owner.isConnected.set(true);
        owner.latch.countDown();
    }

    @Override
    public void onFailure() {
        Logger.debug(DeviceManager.TAG, "connection error on retry");
        // No further attempt is made: both outcomes clear the connecting flag and release the
        // latch exactly once.
        owner.manager.connecting = false;
        owner.manager.disconnectDevice();
        owner.isConnected.set(false);
        owner.latch.countDown();
    }
}
