package it.cybenex.app.and;

import android.content.Context;

import it.cybenex.app.and.model.DeviceSolo;
import it.cybenex.app.and.request.z.SetLockRequest;
import it.cybenex.controldevicelibrary.sinapsi.RequestManager;
import it.cybenex.controldevicelibrary.sinapsi.Request;

/**
 * Connects to the solo device, then queues a SetLockRequest for the given channel. The
 * outcome reaches callback through the two listeners, or through onError if the connection fails
 * or anything throws.
 */
class SetLockTask implements Runnable {

    final DeviceSolo solo;
    final DeviceManager.ResultCallback callback;
    final Context context;
    final int channel;

    final DeviceManager deviceManager;

    SetLockTask(DeviceManager deviceManager, Context context, DeviceSolo solo, DeviceManager.ResultCallback callback, int channel) {
        this.deviceManager = deviceManager;
        this.context = context;
        this.solo = solo;
        this.callback = callback;
        this.channel = channel;
    }

    @Override
    public void run() {
        try {
            // If the connection fails, no request is queued.
            if (!deviceManager.connectToDevice(context, solo)) {
                callback.onError();
                return;
            }

            Request<Boolean> request = new SetLockRequest(channel);
            request.setErrorListener(new SoloPairingCallback(this));
            request.setSuccessListener(new SoloPairingResultCallback(this));

            RequestManager.getInstance().addRequest(request);

        } catch (Exception ex) {
            ex.printStackTrace();
            callback.onError();
        }
    }
}
