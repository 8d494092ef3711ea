/*
 * Runnable that pushes a full set of lock options to a DeviceDory in one SetDoryOptionsRequest. It
 * connects first, builds the request from the six option fields, attaches DoryOptionsSuccess and
 * DoryOptionsCallback, and queues it on the RequestManager singleton. The listeners read this
 * task's fields, so the values held here are both what is sent and what is later stored locally on
 * success.
 */
package it.cybenex.app.and;

import android.content.Context;

import it.cybenex.app.and.model.DeviceDory;
import it.cybenex.app.and.request.dory.SetDoryOptionsRequest;
import it.cybenex.controldevicelibrary.sinapsi.RequestManager;

class DoryOptionsTask implements Runnable {
    final DeviceManager deviceManager;
    final Context context;
    final DeviceDory dory;
    final DeviceManager.ResultCallback callback;

    /**
     * The six option values are passed to the request in the order declared here;
     * DoryOptionsSuccess copies each one into the dory's system info with the matching setter.
     */
    final boolean leftMounted;
    final boolean smartOpeningEnabled;
    final int smartOpeningTime;
    final boolean autoUnlockingEnabled;
    final int autoUnlockingTime;
    final boolean autoOpeningEnabled;


    DoryOptionsTask(DeviceManager deviceManager, Context context, DeviceDory dory, DeviceManager.ResultCallback callback, boolean leftMounted, boolean smartOpeningEnabled, int smartOpeningTime, boolean autoUnlockingEnabled, int autoUnlockingTime, boolean autoOpeningEnabled) {
        this.deviceManager = deviceManager;
        this.context = context;
        this.dory = dory;
        this.callback = callback;
        this.leftMounted = leftMounted;
        this.smartOpeningEnabled = smartOpeningEnabled;
        this.smartOpeningTime = smartOpeningTime;
        this.autoUnlockingEnabled = autoUnlockingEnabled;
        this.autoUnlockingTime = autoUnlockingTime;
        this.autoOpeningEnabled = autoOpeningEnabled;
    }

    @Override
    public void run() {
        try {
            // On a failed connection, onError is reported and no request is created.
            if (!deviceManager.connectToDevice(context, dory)) {
                callback.onError();
                return;
            }

            // Argument order must match the SetDoryOptionsRequest constructor; neighbouring
            // parameters share the types boolean and int, so a swap would still compile.
            SetDoryOptionsRequest req = new SetDoryOptionsRequest(leftMounted, smartOpeningEnabled, smartOpeningTime, autoUnlockingEnabled, autoUnlockingTime, autoOpeningEnabled);
            req.setErrorListener(new DoryOptionsCallback(this));
            req.setSuccessListener(new DoryOptionsSuccess(this));
            RequestManager.getInstance().addRequest(req);
        }
        catch (Exception ex) {
            // Exceptions are printed and mapped to onError; disconnectDevice is not called here.
            ex.printStackTrace();
            callback.onError();
        }
    }
}
