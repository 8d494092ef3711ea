/*
 * Connects to the device and queues a ResetLinkRequest, with listeners that read this task's
 * fields when the response, error or timeout arrives. A failed connection, or any exception during
 * setup, is reported as onError and nothing is queued.
 */
package it.cybenex.app.and;

import android.content.Context;

import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.request.link.ResetLinkRequest;
import it.cybenex.controldevicelibrary.sinapsi.RequestManager;
import it.cybenex.controldevicelibrary.sinapsi.Request;

class ResetLinkTask implements Runnable {
    final DeviceManager manager;
    final Context context;
    final ControlDevice device;
    final DeviceManager.ResultCallback callback;

    ResetLinkTask(DeviceManager manager, Context context, ControlDevice device, DeviceManager.ResultCallback callback) {
        this.manager = manager;
        this.context = context;
        this.device = device;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            // connectToDevice returns only a boolean here, so the task must finish the flow itself
            // when it is false.
            if (!manager.connectToDevice(context, device)) {
                callback.onError();
                return;
            }
            Request<Boolean> request = new ResetLinkRequest();
            request.setErrorListener(new ResetLinkCallback(this));
            request.setSuccessListener(new ResetLinkSuccessCallback(this));
            RequestManager.getInstance().addRequest(request);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError();
        }
    }
}
