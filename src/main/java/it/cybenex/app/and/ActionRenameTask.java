/*
 * Connects to a ControlDevice and queues a SetNameRequest carrying index and name.
 * ActionRenameErrorCallback and ActionRenameSuccessCallback handle the reply. The success callback
 * reads name and index from this task to rename the local action only after the device has
 * accepted the change.
 */
package it.cybenex.app.and;

import android.content.Context;

import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.request.SetNameRequest;
import it.cybenex.controldevicelibrary.sinapsi.RequestManager;
import it.cybenex.controldevicelibrary.sinapsi.Request;

class ActionRenameTask implements Runnable {

    final DeviceManager manager;
    final ControlDevice device;

    final Context context;
    final DeviceManager.ResultCallback callback;

    /**
     * Index of the action to rename, used both in the request and in device.getActions().
     */
    final int index;
    /**
     * New name sent to the device and later set on the local action.
     */
    final String name;

    ActionRenameTask(DeviceManager manager, Context context, ControlDevice device, DeviceManager.ResultCallback callback, int index, String name) {
        this.manager = manager;

        this.context = context;
        this.device = device;
        this.callback = callback;

        this.index = index;
        this.name = name;
    }

    @Override
    public void run() {
        try {
            // If the connection fails, onError is reported and nothing is queued.
            if (!manager.connectToDevice(context, device)) {
                // error
                callback.onError();
                return;
            }

            Request<Integer> request = new SetNameRequest(index, name);
            request.setErrorListener(new ActionRenameErrorCallback(this));
            request.setSuccessListener(new ActionRenameSuccessCallback(this));
            RequestManager.getInstance().addRequest(request);
        } catch (Exception e) {
            e.printStackTrace();

            callback.onError();
        }
    }

}
