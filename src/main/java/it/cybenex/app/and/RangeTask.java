/*
 * Connects to a device and queues a SetTwoIntsRequest built from two integers. The outcome comes
 * back through RangeSuccessCallback or RangeErrorCallback. If the connection fails, or an
 * exception is thrown before queuing, onError is reported here and no request is sent.
 */
package it.cybenex.app.and;

import android.content.Context;

import it.cybenex.controldevicelibrary.sinapsi.Request;

import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.request.SetTwoIntsRequest;
import it.cybenex.controldevicelibrary.sinapsi.RequestManager;

class RangeTask implements Runnable {

    final DeviceManager manager;
    final Context context;
    final ControlDevice device;
    final DeviceManager.ResultCallback callback;
    /**
     * first and second go unchanged, in this order, into SetTwoIntsRequest; nothing here checks
     * their range or order.
     */
    final int first;
    final int second;

    RangeTask(DeviceManager manager, Context context, ControlDevice device, DeviceManager.ResultCallback callback, int first, int second) {
        this.manager = manager;
        this.context = context;
        this.device = device;
        this.callback = callback;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        try {
            if (!manager.connectToDevice(context, device)) {
                callback.onError();
                return;
            }
            final Request<Boolean> request = new SetTwoIntsRequest(first, second);
            request.setErrorListener(new RangeErrorCallback(this));
            request.setSuccessListener(new RangeSuccessCallback(this));
            RequestManager.getInstance().addRequest(request);
        } catch (Exception ex) {
            ex.printStackTrace();
            callback.onError();
        }
    }
}
