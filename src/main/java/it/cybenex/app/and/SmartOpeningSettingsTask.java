/*
 * Runnable that connects to a ControlDevice and queues a SetLinkIdRequest built from two integers,
 * with SmartOpeningSettingsSuccess and SmartOpeningSettingsCallback as its listeners. The reply is
 * forwarded to the caller unchanged, and nothing is stored locally.
 */
package it.cybenex.app.and;

import android.content.Context;

import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.request.link.SetLinkIdRequest;
import it.cybenex.controldevicelibrary.sinapsi.RequestManager;

class SmartOpeningSettingsTask implements Runnable {
    final DeviceManager deviceManager;
    final Context context;
    final ControlDevice device;
    final DeviceManager.ResultCallback callback;
    /**
     * The two values are passed to SetLinkIdRequest in this order; both are int, so swapping them
     * still compiles.
     */
    final int firstValue;
    final int secondValue;

    SmartOpeningSettingsTask(DeviceManager deviceManager, Context context, ControlDevice device, DeviceManager.ResultCallback callback, int firstValue, int secondValue) {
        this.deviceManager = deviceManager;
        this.context = context;
        this.device = device;
        this.callback = callback;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
    }

    @Override
    public void run() {
        try {
            // A failed connection reports onError before any request exists.
            if (!deviceManager.connectToDevice(context, device)) {
                callback.onError();
                return;
            }

            SetLinkIdRequest req =
                    new SetLinkIdRequest(firstValue, secondValue);
            // Both listeners are set before addRequest, so they exist when RequestManager handles
            // the request.
            req.setErrorListener(new SmartOpeningSettingsCallback(this));
            req.setSuccessListener(new SmartOpeningSettingsSuccess(this));
            RequestManager.getInstance().addRequest(req);

        } catch (Exception ex) {
            // Exceptions from connecting or queueing are printed and reported as onError.
            ex.printStackTrace();
            callback.onError();
        }
    }
}
