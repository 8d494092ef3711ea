/*
 * Connects to the device behind a DeviceLink and queues a SetLinkFeatureRequest, whose success
 * listener marks the link connected and saves it. A failed connection, or any exception during
 * setup, is reported as onError and no request is queued.
 */
package it.cybenex.app.and;

import android.content.Context;

import it.cybenex.app.and.model.link.DeviceLink;
import it.cybenex.app.and.request.link.SetLinkFeatureRequest;
import it.cybenex.controldevicelibrary.sinapsi.RequestManager;
import it.cybenex.controldevicelibrary.sinapsi.Request;

class SyncLinkTask implements Runnable {
    final DeviceManager manager;
    final Context context;
    final DeviceLink link;
    final DeviceManager.ResultCallback callback;

    SyncLinkTask(DeviceManager manager, Context context, DeviceLink link, DeviceManager.ResultCallback callback) {
        this.manager = manager;
        this.context = context;
        this.link = link;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            // The link is the connection target and also the object that the success listener
            // later updates and saves.
            if (!manager.connectToDevice(context, link)) {
                callback.onError();
                return;
            }
            Request<Boolean> request = new SetLinkFeatureRequest();
            request.setErrorListener(new SyncLinkCallback(this));
            request.setSuccessListener(new SyncLinkSuccessCallback(this));
            RequestManager.getInstance().addRequest(request);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError();
        }
    }
}
