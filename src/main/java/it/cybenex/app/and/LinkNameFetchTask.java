/*
 * Connects to a DeviceLink, sets it as the manager's connectedDevice and queues a
 * GetLinkNameRequest. The String reply goes to LinkNameFetchSuccessCallback and failures go to
 * LinkNameFetchErrorCallback. Both read manager, link and callback from this task.
 */
package it.cybenex.app.and;

import android.content.Context;

import it.cybenex.app.and.model.link.DeviceLink;
import it.cybenex.app.and.request.link.GetLinkNameRequest;
import it.cybenex.controldevicelibrary.sinapsi.RequestManager;
import it.cybenex.controldevicelibrary.sinapsi.Request;

class LinkNameFetchTask implements Runnable {

    final DeviceManager manager;
    final DeviceLink link;

    final Context context;
    final DeviceManager.ResultCallback callback;

    LinkNameFetchTask(DeviceManager manager, Context context, DeviceLink link, DeviceManager.ResultCallback callback){
        this.manager = manager;

        this.context = context;
        this.link = link;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            // On a failed connection the caller gets onError and nothing is queued.
            if (!manager.connectToDevice(context, link)) {
                // error
                callback.onError();
                return;
            }

            // Assigned only after a successful connect and before the request is queued.
            manager.connectedDevice = link;

            Request<String> request = new GetLinkNameRequest();
            request.setErrorListener(new LinkNameFetchErrorCallback(this));
            request.setSuccessListener(new LinkNameFetchSuccessCallback(this));
            // run ends here; the name arrives later through the success listener.
            RequestManager.getInstance().addRequest(request);
        } catch (Exception e) {
            e.printStackTrace();

            callback.onError();
        }
    }

}
