/*
 * Runnable that connects to a ControlDevice and queues a GetDeviceUserRequest for one user. The
 * result is delivered by GetDeviceUserSuccess and failures by GetDeviceUserCallback; both read
 * this task's fields.
 */
package it.cybenex.app.and;

import android.content.Context;

import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.request.GetDeviceUserRequest;
import it.cybenex.controldevicelibrary.sinapsi.RequestManager;

class GetDeviceUserTask implements Runnable {
    final DeviceManager deviceManager;
    final Context context;
    final ControlDevice device;
    final DeviceManager.ResultCallback callback;
    /**
     * Identifier passed unchanged to GetDeviceUserRequest; no range check is done here.
     */
    final int userId;

    GetDeviceUserTask(DeviceManager deviceManager, Context context, ControlDevice device, DeviceManager.ResultCallback callback, int userId) {
        this.deviceManager = deviceManager;
        this.context = context;
        this.device = device;
        this.callback = callback;
        this.userId = userId;
    }

    @Override
    public void run() {
        try {
            // A failed connection is reported as onError and ends the run.
            if (!deviceManager.connectToDevice(context, device)) {
                callback.onError();
                return;
            }

            GetDeviceUserRequest req = new GetDeviceUserRequest(userId);
            req.setErrorListener(new GetDeviceUserCallback(this));
            req.setSuccessListener(new GetDeviceUserSuccess(this));
            RequestManager.getInstance().addRequest(req);
        }
        catch (Exception ex) {
            // Any exception raised while connecting or queueing is printed and reported as
            // onError.
            ex.printStackTrace();
            callback.onError();
        }
    }
}
