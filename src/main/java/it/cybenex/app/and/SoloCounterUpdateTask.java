/*
 * Updates a solo device's counter from a position read: it connects and queues a
 * GetPositionRequest for the given index. SoloCounterUpdateResultCallback then saves the result,
 * or SoloCounterUpdateCallback reports failures. Both listeners read this task's solo, index,
 * context and callback.
 */
package it.cybenex.app.and;

import android.content.Context;

import it.cybenex.app.and.model.DeviceSolo;
import it.cybenex.app.and.request.z.GetPositionRequest;
import it.cybenex.controldevicelibrary.sinapsi.RequestManager;

import it.cybenex.controldevicelibrary.sinapsi.Request;

class SoloCounterUpdateTask implements Runnable {

    final DeviceManager deviceManager;
    final Context context;
    final DeviceSolo solo;
    final DeviceManager.ResultCallback callback;
    final int index;

    SoloCounterUpdateTask(DeviceManager deviceManager, Context context, DeviceSolo solo, DeviceManager.ResultCallback callback, int index) {
        this.deviceManager = deviceManager;
        this.context = context;
        this.solo = solo;
        this.callback = callback;
        this.index = index;
    }

    @Override
    public void run() {
        try {
            if (!deviceManager.connectToDevice(context, solo)) {
                callback.onError();
                return;
            }

            // The index picks the position to read, and the success listener reuses it to choose
            // the action it updates.
            Request<Integer> request = new GetPositionRequest(index);
            request.setErrorListener(new SoloCounterUpdateCallback(this));
            request.setSuccessListener(new SoloCounterUpdateResultCallback(this));

            RequestManager.getInstance().addRequest(request);
        } catch (Exception e) {
            // Exceptions from connecting or queuing are printed and reported once as onError.
            e.printStackTrace();
            callback.onError();
        }
    }
}
