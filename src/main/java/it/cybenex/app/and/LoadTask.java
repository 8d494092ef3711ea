package it.cybenex.app.and;

import android.content.Context;

import d.b.a.b.b_2;

import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.request.dory.EnableDoryRequest;
import it.cybenex.controldevicelibrary.sinapsi.RequestQueue;

/**
 * Connects and sends EnableDoryRequest. The answer reaches the callback through
 * LoadSuccessCallback or LoadErrorCallback.
 */
class LoadTask implements Runnable {

    final DeviceManager manager;
    final Context context;
    final ControlDevice device;
    final DeviceManager.ResultCallback callback;

    LoadTask(DeviceManager manager, Context context, ControlDevice device, DeviceManager.ResultCallback callback) {
        this.manager = manager;
        this.context = context;
        this.device = device;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            // On a failed connect nothing is sent and onError is reported.
            if (!manager.connectToDevice(context, device)) {
                callback.onError();
                return;
            }
            final b_2<Boolean> request = new EnableDoryRequest();
            request.o(new LoadErrorCallback(this));
            request.p(new LoadSuccessCallback(this));
            RequestQueue.getInstance().send(request);
        } catch (Exception ex) {
            ex.printStackTrace();
            callback.onError();
        }
    }
}
