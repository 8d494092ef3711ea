/*
 * Sends the requested daylight-saving flag to a DeviceSolo after connecting to it, as a
 * SetBooleanFlagRequest. DaylightSuccessCallback then updates and saves the local model, and
 * DaylightErrorCallback handles failures. A failed connection, or an exception while building or
 * queuing the request, reports onError here and no listener runs.
 */
package it.cybenex.app.and;

import android.content.Context;

import it.cybenex.controldevicelibrary.sinapsi.Request;

import it.cybenex.app.and.model.DeviceSolo;
import it.cybenex.app.and.request.SetBooleanFlagRequest;
import it.cybenex.controldevicelibrary.sinapsi.RequestManager;

class DaylightTask implements Runnable {

    final DeviceManager manager;
    final Context context;
    final DeviceSolo solo;
    final DeviceManager.ResultCallback callback;
    /**
     * The flag sent to the device; on success it is also copied into the local system info.
     */
    final boolean enabled;

    DaylightTask(DeviceManager manager, Context context, DeviceSolo solo, DeviceManager.ResultCallback callback, boolean enabled) {
        this.manager = manager;
        this.context = context;
        this.solo = solo;
        this.callback = callback;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        try {
            if (!manager.connectToDevice(context, solo)) {
                callback.onError();
                return;
            }
            final Request<Boolean> request = new SetBooleanFlagRequest(enabled);
            request.setErrorListener(new DaylightErrorCallback(this));
            request.setSuccessListener(new DaylightSuccessCallback(this));
            RequestManager.getInstance().addRequest(request);
        } catch (Exception ex) {
            ex.printStackTrace();
            callback.onError();
        }
    }
}
