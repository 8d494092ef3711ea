/*
 * Connects to a DeviceSolo and queues a SetDimmerRequest for index.
 * SoloBooleanRequestSuccessCallback forwards the Boolean reply, and
 * SoloBooleanRequestErrorCallback disconnects and reports failures. Both read manager, solo and
 * callback from this task.
 */
package it.cybenex.app.and;

import android.content.Context;

import it.cybenex.app.and.model.DeviceSolo;
import it.cybenex.app.and.request.z.SetDimmerRequest;
import it.cybenex.controldevicelibrary.sinapsi.RequestManager;
import it.cybenex.controldevicelibrary.sinapsi.Request;

class SoloBooleanRequestTask implements Runnable {

    final DeviceManager manager;
    final DeviceSolo solo;
    /**
     * Passed to SetDimmerRequest as it stands.
     */
    final int index;

    final Context context;
    final DeviceManager.ResultCallback callback;

    SoloBooleanRequestTask(DeviceManager manager, Context context, DeviceSolo solo, DeviceManager.ResultCallback callback, int index) {
        this.manager = manager;

        this.context = context;
        this.solo = solo;
        this.callback = callback;
        this.index = index;
    }

    @Override
    public void run() {
        try {
            // On a failed connection the caller gets onError and no request is queued.
            if (!manager.connectToDevice(context, solo)) {
                // error
                callback.onError();
                return;
            }

            Request<Boolean> request = new SetDimmerRequest(index);
            request.setErrorListener(new SoloBooleanRequestErrorCallback(this));
            request.setSuccessListener(new SoloBooleanRequestSuccessCallback(this));
            // run returns once the request is queued; the outcome arrives through the listeners.
            RequestManager.getInstance().addRequest(request);
        } catch (Exception e) {
            e.printStackTrace();

            callback.onError();
        }
    }

}
