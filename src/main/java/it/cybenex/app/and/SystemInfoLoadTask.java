/*
 * First stage of a full device refresh. It connects, marks the device as the manager's connected
 * device, and queues a GetSystemInfoRequest. On success, SystemInfoLoadListener stores the info
 * and starts ActionLoadThread, which loads each action slot and then calls the callback held here.
 * On failure, SystemInfoLoadCallback disconnects and reports.
 */
package it.cybenex.app.and;

import android.content.Context;

import it.cybenex.app.and.model.DeviceSolo;
import it.cybenex.app.and.model.SoloSystemInfo;
import it.cybenex.app.and.request.z.GetSystemInfoRequest;
import it.cybenex.controldevicelibrary.sinapsi.RequestManager;
import it.cybenex.controldevicelibrary.sinapsi.Request;

class SystemInfoLoadTask implements Runnable {
    final DeviceManager manager;
    final Context context;
    final DeviceSolo device;
    final DeviceManager.ResultCallback callback;


    SystemInfoLoadTask(DeviceManager manager, Context context, DeviceSolo deviceSolo, DeviceManager.ResultCallback callback) {
        this.manager = manager;
        this.context = context;
        this.device = deviceSolo;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            // A connection failure is reported at once and nothing is queued.
            if (!manager.connectToDevice(context, device)) {
                callback.onError();
                return;
            }

            manager.connectedDevice = device;
            Request<SoloSystemInfo> request = new GetSystemInfoRequest();
            request.setErrorListener(new SystemInfoLoadCallback(this));
            request.setSuccessListener(new SystemInfoLoadListener(this));
            RequestManager.getInstance().addRequest(request);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError();
        }
    }
}
