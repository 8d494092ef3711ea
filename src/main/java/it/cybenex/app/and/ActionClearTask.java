/*
 * Runnable that starts clearing one action slot. It connects to the device, queues a request built
 * from the action index, and returns. The outcome arrives later on ActionClearListener or
 * ActionClearErrorCallback, which read this task's fields and also disconnect.
 */
package it.cybenex.app.and;

import android.content.Context;

import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.request.ByteValueRequest;
import it.cybenex.controldevicelibrary.sinapsi.RequestManager;
import it.cybenex.controldevicelibrary.sinapsi.Request;

class ActionClearTask implements Runnable {
    final DeviceManager manager;
    final Context context;
    final ControlDevice device;
    final DeviceManager.ResultCallback callback;
    final int actionIndex;

    ActionClearTask(DeviceManager manager, Context context, ControlDevice device, DeviceManager.ResultCallback callback, int actionIndex) {
        this.manager = manager;
        this.context = context;
        this.device = device;
        this.callback = callback;
        this.actionIndex = actionIndex;
    }

    @Override
    public void run() {
        try {
            // If the connection fails, nothing is queued and the caller gets onError directly.
            if (!manager.connectToDevice(context, device)) {
                callback.onError();
                return;
            }

            Request<Integer> request = new ByteValueRequest(actionIndex);
            request.setErrorListener(new ActionClearErrorCallback(this));
            request.setSuccessListener(new ActionClearListener(this));
            RequestManager.getInstance().addRequest(request);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError();
        }
    }
}
