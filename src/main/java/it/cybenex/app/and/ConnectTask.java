package it.cybenex.app.and;

import android.content.Context;

import d.b.a.b.b_2;

import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.request.link.GetLinkIndexRequest;
import it.cybenex.controldevicelibrary.sinapsi.RequestQueue;

/**
 * Connects, records the device as connected, then asks for the paired-device count. The rest of
 * the work continues in PairingCountCallback.
 */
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
            // This is set only after a successful connect and before any request is queued.
            manager.connectedDevice = this.device;
            b_2<Integer> request = new GetLinkIndexRequest();
            request.o(new FailureListener(this));
            request.p(new PairingCountCallback(this));
            RequestQueue.getInstance().send(request);
        } catch (Exception ex) {
            ex.printStackTrace();
            callback.onError();
        }
    }
}
