/*
 * Connects to a device and loads its paired devices. It records the connection on the manager and
 * queues a GetLinkIndexRequest for the count. On success, PairingCountCallback starts a
 * PairingLoader, which reads each paired device and reports the list through the ResultCallback.
 * Failures of the count request go to FailureListener, which disconnects and reports onError. A
 * failed connection or an exception before queuing reports onError directly.
 */
package it.cybenex.app.and;

import android.content.Context;

import it.cybenex.controldevicelibrary.sinapsi.Request;

import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.request.link.GetLinkIndexRequest;
import it.cybenex.controldevicelibrary.sinapsi.RequestManager;
import it.cybenex.controldevicelibrary.sinapsi.SinapsiRequest;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;
import it.cybenex.controldevicelibrary.sinapsi.exception.RequestException;

class ConnectTask implements Runnable {

    final DeviceManager manager;
    final Context context;
    final ControlDevice device;
    final DeviceManager.ResultCallback callback;

    ConnectTask(DeviceManager manager, Context context, ControlDevice device, DeviceManager.ResultCallback callback) {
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
            // Set before the count request is queued, so the manager already holds this device
            // while the count and the later per-device reads run.
            manager.connectedDevice = this.device;
            Request<Integer> request = new GetLinkIndexRequest();
            request.setErrorListener(new FailureListener(this));
            request.setSuccessListener(new PairingCountCallback(this));
            RequestManager.getInstance().addRequest(request);
        } catch (Exception ex) {
            ex.printStackTrace();
            callback.onError();
        }
    }

    /**
     * Used for all three error paths of the count request: each disconnects before calling
     * onError, so the caller hears of the failure only after the device has been released.
     */
    static class FailureListener implements Request.ErrorListener
    {
        final ConnectTask task;

        FailureListener(ConnectTask connecttask)
        {
            task = connecttask;
        }

        @Override
        public void onParseError(SinapsiRequest command, byte response[], ParseResponseException parseresponseexception)
        {
            task.manager.disconnectDevice();
            task.callback.onError();
        }

        @Override
        public void onRequestError(SinapsiRequest command, RequestException requestexception)
        {
            task.manager.disconnectDevice();
            task.callback.onError();
        }

        @Override
        public void onTimeout(SinapsiRequest command)
        {
            task.manager.disconnectDevice();
            task.callback.onError();
        }
    }
}
