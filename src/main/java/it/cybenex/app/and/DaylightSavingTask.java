/*
 * Runnable that connects to a DeviceDory and queues a SetBooleanFlagRequest carrying the requested
 * daylight-saving state. The reply goes to DaylightSavingSuccess, which updates and persists the
 * local model, or to DaylightSavingCallback, which calls disconnectDevice and reports failure.
 */
package it.cybenex.app.and;

import android.content.Context;

import it.cybenex.app.and.model.DeviceDory;
import it.cybenex.app.and.request.SetBooleanFlagRequest;
import it.cybenex.controldevicelibrary.sinapsi.RequestManager;

class DaylightSavingTask implements Runnable {
    final DeviceManager deviceManager;
    final Context context;
    final DeviceDory dory;
    final DeviceManager.ResultCallback callback;
    /**
     * Requested state; it is sent to the device and, on success, written into the dory's system
     * info.
     */
    final boolean enabled;


    DaylightSavingTask(DeviceManager deviceManager, Context context, DeviceDory dory, DeviceManager.ResultCallback callback, boolean enabled) {
        this.deviceManager = deviceManager;
        this.context = context;
        this.dory = dory;
        this.callback = callback;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        try {
            // If the connection fails, onError is reported and nothing is queued.
            if (!deviceManager.connectToDevice(context, dory)) {
                callback.onError();
                return;
            }

            SetBooleanFlagRequest req = new SetBooleanFlagRequest(enabled);
            req.setErrorListener(new DaylightSavingCallback(this));
            req.setSuccessListener(new DaylightSavingSuccess(this));
            RequestManager.getInstance().addRequest(req);
        }
        catch (Exception ex) {
            // Exceptions are printed and turned into onError without calling disconnectDevice.
            ex.printStackTrace();
            callback.onError();
        }
    }
}
