/*
 * Connects to a device and sends the requested name as a SetStringRequest. RenameSuccessCallback
 * then updates and saves the local device, and RenameErrorCallback handles failures. A failed
 * connection, or an exception while building or queuing the request, reports onError here and
 * leaves the stored name unchanged.
 */
package it.cybenex.app.and;

import android.content.Context;

import it.cybenex.controldevicelibrary.sinapsi.Request;

import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.request.SetStringRequest;
import it.cybenex.controldevicelibrary.sinapsi.RequestManager;

class RenameTask implements Runnable {

    final DeviceManager manager;
    final Context context;
    final ControlDevice device;
    final DeviceManager.ResultCallback callback;
    /**
     * The name sent to the device; it is written to the local model only after the device
     * confirms.
     */
    final String name;

    RenameTask(DeviceManager manager, Context context, ControlDevice device, DeviceManager.ResultCallback callback, String name) {
        this.manager = manager;
        this.context = context;
        this.device = device;
        this.callback = callback;
        this.name = name;
    }

    @Override
    public void run() {
        try {
            if (!manager.connectToDevice(context, device)) {
                callback.onError();
                return;
            }
            final Request<Boolean> request = new SetStringRequest(name);
            request.setErrorListener(new RenameErrorCallback(this));
            request.setSuccessListener(new RenameSuccessCallback(this));
            RequestManager.getInstance().addRequest(request);
        } catch (Exception ex) {
            ex.printStackTrace();
            callback.onError();
        }
    }
}
