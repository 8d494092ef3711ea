/*
 * Puts a control device into link mode: it connects and queues a SetLinkModeRequest. The outcome
 * is left to ControlDeviceLinkResultCallback or ControlDeviceLinkCallback, which both read this
 * task's fields. run itself reports only failures that happen before the request is queued.
 */
package it.cybenex.app.and;

import android.content.Context;

import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.request.link.SetLinkModeRequest;
import it.cybenex.controldevicelibrary.sinapsi.RequestManager;

import it.cybenex.controldevicelibrary.sinapsi.Request;

class ControlDeviceLinkTask implements Runnable {

    final DeviceManager deviceManager;
    final Context context;
    final ControlDevice device;
    final DeviceManager.ResultCallback callback;

    ControlDeviceLinkTask(DeviceManager deviceManager, Context context, ControlDevice device, DeviceManager.ResultCallback callback) {
        this.deviceManager = deviceManager;
        this.context = context;
        this.device = device;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            // A failed connection ends the task with onError before any request exists.
            if (!deviceManager.connectToDevice(context, device)) {
                callback.onError();
                return;
            }

            Request<Boolean> request = new SetLinkModeRequest();
            request.setErrorListener(new ControlDeviceLinkCallback(this));
            request.setSuccessListener(new ControlDeviceLinkResultCallback(this));

            RequestManager.getInstance().addRequest(request);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError();
        }
    }
}
