/*
 * Connects to one device, then queues a SetOutputRequest for the chosen channel on the shared
 * RequestManager. ResponseCallback and BooleanResultCallback each keep a reference to this task
 * and read its fields to report the outcome. A failed connection or any exception thrown during
 * these steps goes straight to callback.onError, and no request is queued once the connection has
 * failed.
 */
package it.cybenex.app.and;

import android.content.Context;

import it.cybenex.app.and.model.DeviceSolo;
import it.cybenex.app.and.request.z.SetOutputRequest;
import it.cybenex.controldevicelibrary.sinapsi.RequestManager;
import it.cybenex.controldevicelibrary.sinapsi.Request;

/**
 * Same steps as SetLockTask, but it sends a SetOutputRequest. Its listeners hold this task to
 * reach deviceManager, solo and callback.
 */
class PairingTask implements Runnable {

    final DeviceSolo solo;
    final DeviceManager.ResultCallback callback;
    final Context context;
    final int channel;

    /**
     * Read by ResponseCallback, which disconnects through it before reporting any request error.
     */
    final DeviceManager deviceManager;

    PairingTask(DeviceManager deviceManager, Context context, DeviceSolo solo, DeviceManager.ResultCallback callback, int channel) {
        this.deviceManager = deviceManager;
        this.context = context;
        this.solo = solo;
        this.callback = callback;
        this.channel = channel;
    }

    @Override
    public void run() {
        try {
            // If the connection fails, it returns before a request is built, so the listeners are
            // never created.
            if (!deviceManager.connectToDevice(context, solo)) {
                callback.onError();
                return;
            }

            Request<Boolean> request = new SetOutputRequest(channel);
            // Both listeners are attached before addRequest, so they are in place by the time the
            // request is handed to the manager.
            request.setErrorListener(new ResponseCallback(this));
            request.setSuccessListener(new BooleanResultCallback(this));

            RequestManager.getInstance().addRequest(request);

        } catch (Exception ex) {
            ex.printStackTrace();
            callback.onError();
        }
    }
}
