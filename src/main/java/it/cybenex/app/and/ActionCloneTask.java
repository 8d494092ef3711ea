/*
 * Connects to a ControlDevice and queues a SetTimerRequest for the action at index.
 * ActionCloneErrorCallback and ActionCloneSuccessCallback then take over and read this task's
 * fields. The success callback reuses context and device to save the result, and index to find the
 * action.
 */
package it.cybenex.app.and;

import android.content.Context;

import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.request.z.SetTimerRequest;
import it.cybenex.controldevicelibrary.sinapsi.RequestManager;
import it.cybenex.controldevicelibrary.sinapsi.Request;

class ActionCloneTask implements Runnable {

    final DeviceManager manager;
    final ControlDevice device;

    final Context context;
    final DeviceManager.ResultCallback callback;

    /**
     * Position in device.getActions() of the action to mark; it is also the argument of
     * SetTimerRequest.
     */
    final int index;

    ActionCloneTask(DeviceManager manager, Context context, ControlDevice device, DeviceManager.ResultCallback callback, int index) {
        this.manager = manager;

        this.context = context;
        this.device = device;
        this.callback = callback;

        this.index = index;
    }

    @Override
    public void run() {
        try {
            // On a failed connection the caller gets onError and no request is queued.
            if (!manager.connectToDevice(context, device)) {
                // error
                callback.onError();
                return;
            }

            Request<Boolean> request = new SetTimerRequest(index);
            request.setErrorListener(new ActionCloneErrorCallback(this));
            request.setSuccessListener(new ActionCloneSuccessCallback(this));
            // run returns once the request is queued; the outcome arrives later through the
            // listeners.
            RequestManager.getInstance().addRequest(request);
        } catch (Exception e) {
            e.printStackTrace();

            callback.onError();
        }
    }

}
