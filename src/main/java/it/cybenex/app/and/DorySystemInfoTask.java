/*
 * Starts a three-step chain. This task connects to the DeviceDory, sets it as the manager's
 * connectedDevice and queues a GetDorySystemInfoRequest. DorySystemInfoSuccessCallback stores the
 * reply and calls DeviceManager.updateDory. DoryActionAddCallback then adds the action and
 * notifies the ResultCallback.
 */
package it.cybenex.app.and;

import android.content.Context;

import it.cybenex.app.and.model.DeviceDory;
import it.cybenex.app.and.model.DorySystemInfo;
import it.cybenex.app.and.request.dory.GetDorySystemInfoRequest;
import it.cybenex.controldevicelibrary.sinapsi.RequestManager;
import it.cybenex.controldevicelibrary.sinapsi.Request;

class DorySystemInfoTask implements Runnable {

    final DeviceManager manager;
    final DeviceDory device;

    final Context context;
    final DeviceManager.ResultCallback callback;

    DorySystemInfoTask(DeviceManager manager, Context context, DeviceDory device, DeviceManager.ResultCallback callback) {
        this.manager = manager;

        this.context = context;
        this.device = device;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            // On a failed connection the caller gets onError and nothing is queued.
            if (!manager.connectToDevice(context, device)) {
                // error
                callback.onError();
                return;
            }

            // Assigned only after a successful connect and before the request is queued.
            manager.connectedDevice = device;

            Request<DorySystemInfo> request = new GetDorySystemInfoRequest();
            request.setErrorListener(new DorySystemInfoErrorCallback(this));
            request.setSuccessListener(new DorySystemInfoSuccessCallback(this));
            RequestManager.getInstance().addRequest(request);
        } catch (Exception e) {
            e.printStackTrace();

            callback.onError();
        }
    }

}
