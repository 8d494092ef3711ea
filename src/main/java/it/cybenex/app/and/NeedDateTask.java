/*
 * Runnable that connects to a ControlDevice and queues a SetDateRequest carrying a given DateTime.
 * NeedDateSuccess updates and stores the device's need-date flag from the reply, and
 * NeedDateCallback handles failures.
 */
package it.cybenex.app.and;

import android.content.Context;

import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.request.SetDateRequest;
import it.cybenex.controldevicelibrary.sinapsi.RequestManager;

import org.joda.time.DateTime;

class NeedDateTask implements Runnable {
    final DeviceManager deviceManager;
    final Context context;
    final ControlDevice device;
    final DeviceManager.ResultCallback callback;
    final DateTime time;

    /**
     * The parameter named dory is stored in the device field, and any ControlDevice is accepted.
     */
    NeedDateTask(DeviceManager deviceManager, Context context, ControlDevice dory, DeviceManager.ResultCallback callback, DateTime time) {
        this.deviceManager = deviceManager;
        this.context = context;
        this.device = dory;
        this.callback = callback;
        this.time = time;
    }

    @Override
    public void run() {
        try {
            // If connectToDevice returns false, onError is reported and the date is not sent.
            if (!deviceManager.connectToDevice(context, device)) {
                callback.onError();
                return;
            }

            SetDateRequest req = new SetDateRequest(time);
            req.setErrorListener(new NeedDateCallback(this));
            req.setSuccessListener(new NeedDateSuccess(this));
            RequestManager.getInstance().addRequest(req);
        }
        catch (Exception ex) {
            // Exceptions from connecting or queueing are printed and reported as onError.
            ex.printStackTrace();
            callback.onError();
        }
    }
}
