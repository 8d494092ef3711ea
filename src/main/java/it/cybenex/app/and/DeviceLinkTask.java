/*
 * Starts the three-step link sequence with a device. It connects, records the device as the
 * manager's connected device, and queues a SetLinkCodeRequest with the given code. Each later step
 * is queued from the previous step's success listener, and every error handler in the chain reads
 * manager and callback from this task to disconnect and report.
 */
package it.cybenex.app.and;

import android.content.Context;

import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.request.link.SetLinkCodeRequest;
import it.cybenex.controldevicelibrary.sinapsi.RequestManager;
import it.cybenex.controldevicelibrary.sinapsi.Request;

class DeviceLinkTask implements Runnable {
    final DeviceManager manager;
    final Context context;
    final ControlDevice device;
    final DeviceManager.ResultCallback callback;
    final String code;
    final String key;

    DeviceLinkTask(DeviceManager manager, Context context, ControlDevice device, DeviceManager.ResultCallback callback, String code, String key) {
        this.manager = manager;
        this.context = context;
        this.device = device;
        this.callback = callback;
        this.code = code;
        this.key = key;
    }

    @Override
    public void run() {
        try {
            if (!manager.connectToDevice(context, device)) {
                callback.onError();
                return;
            }

            // Set only after a successful connect and before the first request is queued.
            manager.connectedDevice = device;
            Request<Boolean> request = new SetLinkCodeRequest(code);
            request.setErrorListener(new DeviceLinkErrorCallback(this));
            request.setSuccessListener(new DeviceLinkStepListener(this));
            RequestManager.getInstance().addRequest(request);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError();
        }
    }
}
