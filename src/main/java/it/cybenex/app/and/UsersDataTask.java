/*
 * Runnable that connects to a ControlDevice and queues a GetUsersDataRequest, with
 * UsersDataSuccess and UsersDataCallback as its listeners. Both listeners read this task's
 * deviceManager, device and callback fields.
 */
package it.cybenex.app.and;

import android.content.Context;

import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.request.GetUsersDataRequest;
import it.cybenex.controldevicelibrary.sinapsi.RequestManager;

class UsersDataTask implements Runnable {
    final DeviceManager deviceManager;
    final Context context;
    final ControlDevice device;
    final DeviceManager.ResultCallback callback;

    UsersDataTask(DeviceManager deviceManager, Context context, ControlDevice device, DeviceManager.ResultCallback callback) {
        this.deviceManager = deviceManager;
        this.context = context;
        this.device = device;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            // A failed connection is reported as onError, and no request is queued.
            if (!deviceManager.connectToDevice(context, device)) {
                callback.onError();
                return;
            }

            GetUsersDataRequest req = new GetUsersDataRequest();
            // Listeners are attached before addRequest, so they exist when RequestManager
            // processes the request.
            req.setErrorListener(new UsersDataCallback(this));
            req.setSuccessListener(new UsersDataSuccess(this));
            RequestManager.getInstance().addRequest(req);
        }
        catch (Exception ex) {
            // Exceptions are printed and reported as onError; disconnectDevice is not called on
            // this path.
            ex.printStackTrace();
            callback.onError();
        }
    }
}
