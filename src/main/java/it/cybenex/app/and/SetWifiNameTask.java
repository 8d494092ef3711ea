/*
 * Connects to the device behind a DeviceLink and queues a SetWifiNameRequest carrying name. Its
 * listeners later disconnect, persist the name on the link and notify the callback. If connecting
 * returns false or setup throws, the callback gets onError and no request is queued.
 */
package it.cybenex.app.and;

import android.content.Context;

import it.cybenex.app.and.model.link.DeviceLink;
import it.cybenex.app.and.request.link.SetWifiNameRequest;
import it.cybenex.controldevicelibrary.sinapsi.RequestManager;
import it.cybenex.controldevicelibrary.sinapsi.Request;

class SetWifiNameTask implements Runnable {
    final DeviceManager manager;
    final Context context;
    final DeviceLink link;
    final DeviceManager.ResultCallback callback;
    /**
     * Sent to the device and stored on the link only after success, so a failed request leaves the
     * saved name unchanged.
     */
    final String name;

    SetWifiNameTask(DeviceManager manager, Context context, DeviceLink link, DeviceManager.ResultCallback callback, String name) {
        this.manager = manager;
        this.context = context;
        this.link = link;
        this.callback = callback;
        this.name = name;
    }

    @Override
    public void run() {
        try {
            if (!manager.connectToDevice(context, link)) {
                callback.onError();
                return;
            }
            Request<Boolean> request = new SetWifiNameRequest(name);
            request.setErrorListener(new SetWifiNameCallback(this));
            request.setSuccessListener(new SetWifiNameSuccessCallback(this));
            RequestManager.getInstance().addRequest(request);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError();
        }
    }
}
