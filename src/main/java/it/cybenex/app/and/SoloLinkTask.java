/*
 * Sends a light request for one index of a solo device: it connects and queues a SetLightRequest.
 * SoloLinkResultCallback handles its success and SoloLinkCallback its failures. Both listeners
 * keep this task and read its solo, deviceManager and callback fields.
 */
package it.cybenex.app.and;

import android.content.Context;

import it.cybenex.app.and.model.DeviceSolo;
import it.cybenex.app.and.request.z.SetLightRequest;
import it.cybenex.controldevicelibrary.sinapsi.RequestManager;

import it.cybenex.controldevicelibrary.sinapsi.Request;

class SoloLinkTask implements Runnable {

    final DeviceManager deviceManager;
    final Context context;
    final DeviceSolo solo;
    final DeviceManager.ResultCallback callback;
    final int index;

    SoloLinkTask(DeviceManager deviceManager, Context context, DeviceSolo solo, DeviceManager.ResultCallback callback, int index) {
        this.deviceManager = deviceManager;
        this.context = context;
        this.solo = solo;
        this.callback = callback;
        this.index = index;
    }

    @Override
    public void run() {
        try {
            // A failed connection ends the task with onError before any request exists, so neither
            // listener runs.
            if (!deviceManager.connectToDevice(context, solo)) {
                callback.onError();
                return;
            }

            Request<Boolean> request = new SetLightRequest(index);
            request.setErrorListener(new SoloLinkCallback(this));
            request.setSuccessListener(new SoloLinkResultCallback(this));

            RequestManager.getInstance().addRequest(request);
        } catch (Exception e) {
            // Exceptions from connecting or queuing are printed and reported once as onError.
            e.printStackTrace();
            callback.onError();
        }
    }
}
