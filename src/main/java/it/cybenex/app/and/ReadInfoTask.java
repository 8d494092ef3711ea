/*
 * Runs the read-info flow: it connects to the device through DeviceManager, then queues a
 * ReadInfoRequest. The request's listeners hold this task so they can reach the manager, device
 * and callback later. If the connection fails, the callback gets onError at once and nothing is
 * queued.
 */
package it.cybenex.app.and;

import android.content.Context;

import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.request.ReadInfoRequest;
import it.cybenex.controldevicelibrary.sinapsi.RequestManager;
import it.cybenex.controldevicelibrary.sinapsi.Request;

class ReadInfoTask implements Runnable {
    final DeviceManager manager;
    final Context context;
    final ControlDevice device;
    final DeviceManager.ResultCallback callback;

    ReadInfoTask(DeviceManager manager, Context context, ControlDevice device, DeviceManager.ResultCallback callback) {
        this.manager = manager;
        this.context = context;
        this.device = device;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            if (!manager.connectToDevice(context, device)) {
                callback.onError();
                return;
            }
            Request<ReadInfoRequest.InfoResult> request = new ReadInfoRequest();
            request.setErrorListener(new ReadInfoCallback(this));
            request.setSuccessListener(new ReadInfoResultCallback(this));
            RequestManager.getInstance().addRequest(request);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError();
        }
    }
}
