/*
 * Runnable that sets an icon for one action slot. It connects, queues a SetDeviceValuesRequest
 * carrying actionIndex and iconId, and returns. ActionIconUpdateListener or
 * ActionIconUpdateCallback later finishes the exchange using this task's fields, including the
 * disconnect.
 */
package it.cybenex.app.and;

import android.content.Context;

import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.request.SetDeviceValuesRequest;
import it.cybenex.controldevicelibrary.sinapsi.RequestManager;
import it.cybenex.controldevicelibrary.sinapsi.Request;

class ActionIconUpdateTask implements Runnable {
    final DeviceManager manager;
    final Context context;
    final ControlDevice device;
    final DeviceManager.ResultCallback callback;
    /**
     * Index into the device's action list. The success listener passes it to get(), so it must be
     * within that list's range.
     */
    final int actionIndex;
    final int iconId;

    ActionIconUpdateTask(DeviceManager manager, Context context, ControlDevice device, DeviceManager.ResultCallback callback, int actionIndex, int iconId) {
        this.manager = manager;
        this.context = context;
        this.device = device;
        this.callback = callback;
        this.actionIndex = actionIndex;
        this.iconId = iconId;
    }

    @Override
    public void run() {
        try {
            // A failed connect is reported at once and nothing is queued.
            if (!manager.connectToDevice(context, device)) {
                callback.onError();
                return;
            }

            Request<Integer> req = new SetDeviceValuesRequest(actionIndex, iconId);
            req.setErrorListener(new ActionIconUpdateCallback(this));
            req.setSuccessListener(new ActionIconUpdateListener(this));
            RequestManager.getInstance().addRequest(req);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError();
        }
    }
}
