/*
 * Runnable that connects to a ControlDevice and queues a GetDateRequest, whose outcome arrives
 * through DateTimeSyncSuccess or DateTimeSyncCallback. Both listeners keep a reference to this
 * task and read its final, package-private fields to reach the DeviceManager, device and result
 * callback.
 */
package it.cybenex.app.and;

import android.content.Context;

import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.request.GetDateRequest;
import it.cybenex.controldevicelibrary.sinapsi.RequestManager;

class DateTimeSyncTask implements Runnable {
    final DeviceManager deviceManager;
    final Context context;
    final ControlDevice device;
    final DeviceManager.ResultCallback callback;

    DateTimeSyncTask(DeviceManager deviceManager, Context context, ControlDevice device, DeviceManager.ResultCallback callback) {
        this.deviceManager = deviceManager;
        this.context = context;
        this.device = device;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            // If connectToDevice returns false, the run ends with onError before any request is
            // built.
            if (!deviceManager.connectToDevice(context, device)) {
                callback.onError();
                return;
            }

            GetDateRequest req = new GetDateRequest();
            // Listeners are attached before addRequest, so they are already in place when
            // RequestManager handles the request.
            req.setErrorListener(new DateTimeSyncCallback(this));
            req.setSuccessListener(new DateTimeSyncSuccess(this));
            RequestManager.getInstance().addRequest(req);
        }
        catch (Exception ex) {
            // Any exception from connecting or queueing is printed and reported as onError;
            // disconnectDevice is not called on this path.
            ex.printStackTrace();
            callback.onError();
        }
    }
}
