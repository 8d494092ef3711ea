/*
 * Connects to the device behind the given DeviceLink and queues a SetLinkPinRequest built from
 * value. Once the device answers, the listeners disconnect, persist the link and notify the
 * callback. A failed connect, or any exception during setup, ends in onError and no request is
 * queued.
 */
package it.cybenex.app.and;

import android.content.Context;

import it.cybenex.app.and.model.link.DeviceLink;
import it.cybenex.app.and.request.link.SetLinkPinRequest;
import it.cybenex.controldevicelibrary.sinapsi.RequestManager;
import it.cybenex.controldevicelibrary.sinapsi.Request;

class SetLinkPinTask implements Runnable {
    final DeviceManager manager;
    final Context context;
    final DeviceLink link;
    final DeviceManager.ResultCallback callback;
    /**
     * Sent in the request and, on success, written to the link with setReleIcon, so both uses see
     * the same number.
     */
    final int value;

    SetLinkPinTask(DeviceManager manager, Context context, DeviceLink link, DeviceManager.ResultCallback callback, int value) {
        this.manager = manager;
        this.context = context;
        this.link = link;
        this.callback = callback;
        this.value = value;
    }

    @Override
    public void run() {
        try {
            if (!manager.connectToDevice(context, link)) {
                callback.onError();
                return;
            }
            Request<Boolean> request = new SetLinkPinRequest(value);
            request.setErrorListener(new SetLinkPinCallback(this));
            request.setSuccessListener(new SetLinkPinSuccessCallback(this));
            RequestManager.getInstance().addRequest(request);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError();
        }
    }
}
