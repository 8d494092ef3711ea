/*
 * Sends a password string to a device. It connects, records the device as the manager's connected
 * device, and queues a SetWifiPasswordRequest with the password. The result arrives later on
 * DeviceStringRequestListener or DeviceStringRequestErrorCallback, which read callback, manager
 * and device from this task.
 */
package it.cybenex.app.and;

import android.content.Context;

import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.request.link.SetWifiPasswordRequest;
import it.cybenex.controldevicelibrary.sinapsi.RequestManager;
import it.cybenex.controldevicelibrary.sinapsi.Request;

class DeviceStringRequestTask implements Runnable {
    final DeviceManager manager;
    final Context context;
    final ControlDevice device;
    final DeviceManager.ResultCallback callback;
    final String password;

    DeviceStringRequestTask(DeviceManager manager, Context context, ControlDevice device, DeviceManager.ResultCallback callback, String password) {
        this.manager = manager;
        this.context = context;
        this.device = device;
        this.callback = callback;
        this.password = password;
    }

    @Override
    public void run() {
        try {
            // A failed connect reports onError directly, without setting connectedDevice or
            // queuing anything.
            if (!manager.connectToDevice(context, device)) {
                callback.onError();
                return;
            }

            manager.connectedDevice = device;
            Request<Boolean> request = new SetWifiPasswordRequest(password);
            request.setErrorListener(new DeviceStringRequestErrorCallback(this));
            request.setSuccessListener(new DeviceStringRequestListener(this));
            RequestManager.getInstance().addRequest(request);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError();
        }
    }
}
