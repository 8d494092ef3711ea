/*
 * Applies one option value to a DeviceSolo. It connects, queues a SetOptionRequest built from the
 * option, and leaves the outcome to SoloSetupSuccessListener or SoloSetupCallback. Those handlers
 * read callback, manager and device from this task when the reply or failure arrives.
 */
package it.cybenex.app.and;

import android.content.Context;

import it.cybenex.app.and.model.DeviceSolo;
import it.cybenex.app.and.request.z.SetOptionRequest;
import it.cybenex.controldevicelibrary.sinapsi.RequestManager;
import it.cybenex.controldevicelibrary.sinapsi.Request;

class SoloSetupTask implements Runnable {
    final DeviceManager manager;
    final Context context;
    final DeviceSolo device;
    final DeviceManager.ResultCallback callback;
    final int option;

    SoloSetupTask(DeviceManager manager, Context context, DeviceSolo device, DeviceManager.ResultCallback callback, int option) {
        this.manager = manager;
        this.context = context;
        this.device = device;
        this.callback = callback;
        this.option = option;
    }

    @Override
    public void run() {
        try {
            // On a failed connect the caller gets onError at once and nothing is queued.
            if (!manager.connectToDevice(context, device)) {
                callback.onError();
                return;
            }

            Request<Boolean> req = new SetOptionRequest(option);
            req.setErrorListener(new SoloSetupCallback(this));
            req.setSuccessListener(new SoloSetupSuccessListener(this));
            RequestManager.getInstance().addRequest(req);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError();
        }
    }
}
