/*
 * Connects to a device and queues a DisableDoryRequest, whose outcome comes back through
 * ProbeSuccessCallback or ProbeErrorCallback. If the connection fails, or an exception is thrown
 * before the request is queued, onError is reported here instead and no request is sent. The
 * device is not recorded on the manager.
 */
package it.cybenex.app.and;

import android.content.Context;

import it.cybenex.controldevicelibrary.sinapsi.Request;

import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.request.dory.DisableDoryRequest;
import it.cybenex.controldevicelibrary.sinapsi.RequestManager;

class ProbeTask implements Runnable {

    final DeviceManager manager;
    final Context context;
    final ControlDevice device;
    final DeviceManager.ResultCallback callback;

    ProbeTask(DeviceManager manager, Context context, ControlDevice device, DeviceManager.ResultCallback callback) {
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
            final Request<Boolean> request = new DisableDoryRequest();
            request.setErrorListener(new ProbeErrorCallback(this));
            request.setSuccessListener(new ProbeSuccessCallback(this));
            RequestManager.getInstance().addRequest(request);
        } catch (Exception ex) {
            ex.printStackTrace();
            callback.onError();
        }
    }
}
