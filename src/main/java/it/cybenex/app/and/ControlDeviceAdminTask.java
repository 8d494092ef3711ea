/*
 * Starts an admin session with a control device: it connects, then queues a device-info read.
 * AdminSessionHandler handles that read's success and ControlDeviceAdminCallback its failures.
 * These listeners reach back into this task for its DeviceManager, device and result callback, so
 * the four fields are shared state for the whole chain.
 */
package it.cybenex.app.and;

import android.content.Context;

import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.request.ReadInfoRequest;
import it.cybenex.controldevicelibrary.sinapsi.RequestManager;

import it.cybenex.controldevicelibrary.sinapsi.Request;

class ControlDeviceAdminTask implements Runnable {

    final DeviceManager deviceManager;
    final Context context;
    final ControlDevice device;
    final DeviceManager.ResultCallback callback;

    ControlDeviceAdminTask(DeviceManager deviceManager, Context context, ControlDevice device, DeviceManager.ResultCallback callback) {
        this.deviceManager = deviceManager;
        this.context = context;
        this.device = device;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            // If the connection fails, onError is reported and no request is queued, so neither
            // listener ever runs.
            if (!deviceManager.connectToDevice(context, device)) {
                callback.onError();
                return;
            }

            Request<ReadInfoRequest.InfoResult> request = new ReadInfoRequest();
            request.setErrorListener(new ControlDeviceAdminCallback(this));
            request.setSuccessListener(new AdminSessionHandler(this));

            RequestManager.getInstance().addRequest(request);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError();
        }
    }
}
