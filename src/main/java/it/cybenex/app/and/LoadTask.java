/*
 * Connects to a device and queues an EnableDoryRequest, whose outcome comes back through
 * LoadSuccessCallback or LoadErrorCallback. If the connection fails, or an exception is thrown
 * before the request is queued, onError is reported here instead and no request is sent. Unlike
 * ConnectTask, it does not record the device on the manager.
 */
package it.cybenex.app.and;

import android.content.Context;

import it.cybenex.controldevicelibrary.sinapsi.Request;

import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.request.dory.EnableDoryRequest;
import it.cybenex.controldevicelibrary.sinapsi.RequestManager;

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
            if (!manager.connectToDevice(context, device)) {
                callback.onError();
                return;
            }
            final Request<Boolean> request = new EnableDoryRequest();
            request.setErrorListener(new LoadErrorCallback(this));
            request.setSuccessListener(new LoadSuccessCallback(this));
            RequestManager.getInstance().addRequest(request);
        } catch (Exception ex) {
            ex.printStackTrace();
            callback.onError();
        }
    }
}
