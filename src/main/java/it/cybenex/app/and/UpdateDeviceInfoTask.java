/*
 * Runnable that connects to a ControlDevice, records it as the DeviceManager's connectedDevice and
 * queues a GetUpdateDeviceInfoResultRequest. The result reaches the caller through
 * UpdateDeviceInfoSuccess, and failures through UpdateDeviceInfoCallback.
 */
package it.cybenex.app.and;

import android.content.Context;

import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.request.link.GetUpdateDeviceInfoResultRequest;
import it.cybenex.controldevicelibrary.sinapsi.RequestManager;

class UpdateDeviceInfoTask implements Runnable {
    final DeviceManager deviceManager;
    final Context context;
    final ControlDevice device;
    final DeviceManager.ResultCallback callback;

    UpdateDeviceInfoTask(DeviceManager deviceManager, Context context, ControlDevice device, DeviceManager.ResultCallback callback) {
        this.deviceManager = deviceManager;
        this.context = context;
        this.device = device;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            if (!deviceManager.connectToDevice(context, device)) {
                callback.onError();
                return;
            }

            // Assigned only after connectToDevice has returned true, so this task leaves
            // connectedDevice unchanged when the connection fails; the field is shared state on
            // the DeviceManager.
            deviceManager.connectedDevice = device;

            GetUpdateDeviceInfoResultRequest req = new GetUpdateDeviceInfoResultRequest();
            req.setErrorListener(new UpdateDeviceInfoCallback(this));
            req.setSuccessListener(new UpdateDeviceInfoSuccess(this));
            RequestManager.getInstance().addRequest(req);
        }
        catch (Exception ex) {
            // Exceptions are printed and reported as onError.
            ex.printStackTrace();
            callback.onError();
        }
    }
}
