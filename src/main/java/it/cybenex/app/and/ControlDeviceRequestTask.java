/*
 * Reads the link value of a control device: it connects and queues a GetLinkValueRequest. Its
 * Integer result goes to ControlDeviceResultCallback and its failures to
 * ControlDeviceRequestCallback. Both listeners hold this task and read its deviceManager, device
 * and callback fields.
 */
package it.cybenex.app.and;

import android.content.Context;

import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.request.link.GetLinkValueRequest;
import it.cybenex.controldevicelibrary.sinapsi.RequestManager;

import it.cybenex.controldevicelibrary.sinapsi.Request;

class ControlDeviceRequestTask implements Runnable {

    final DeviceManager deviceManager;
    final Context context;
    final ControlDevice device;
    final DeviceManager.ResultCallback callback;

    ControlDeviceRequestTask(DeviceManager deviceManager, Context context, ControlDevice device, DeviceManager.ResultCallback callback) {
        this.deviceManager = deviceManager;
        this.context = context;
        this.device = device;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            // A failed connection ends the task with onError before any request exists, so neither
            // listener is ever invoked in that case.
            if (!deviceManager.connectToDevice(context, device)) {
                callback.onError();
                return;
            }

            Request<Integer> request = new GetLinkValueRequest();
            request.setErrorListener(new ControlDeviceRequestCallback(this));
            request.setSuccessListener(new ControlDeviceResultCallback(this));

            RequestManager.getInstance().addRequest(request);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError();
        }
    }
}
