/*
 * Connects to a ControlDevice, sets it as the manager's connectedDevice and queues a
 * GetWifiInfoRequest. LinkWifiInfoSuccessCallback forwards the reply and LinkWifiInfoErrorCallback
 * handles failures. Both read manager, device and callback from this task.
 */
package it.cybenex.app.and;

import android.content.Context;

import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.request.link.GetWifiInfoRequest;
import it.cybenex.app.and.request.link.LinkWifiInfo;
import it.cybenex.controldevicelibrary.sinapsi.RequestManager;
import it.cybenex.controldevicelibrary.sinapsi.Request;

class LinkWifiInfoTask implements Runnable {

    final DeviceManager manager;
    final ControlDevice device;

    final Context context;
    final DeviceManager.ResultCallback callback;

    LinkWifiInfoTask(DeviceManager manager, Context context, ControlDevice device, DeviceManager.ResultCallback callback){
        this.manager = manager;

        this.context = context;
        this.device = device;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            // On a failed connection the caller gets onError and nothing is queued.
            if (!manager.connectToDevice(context, device)) {
                // error
                callback.onError();
                return;
            }

            // Assigned only after a successful connect and before the request is queued.
            manager.connectedDevice = device;

            Request<LinkWifiInfo> request = new GetWifiInfoRequest();
            request.setErrorListener(new LinkWifiInfoErrorCallback(this));
            request.setSuccessListener(new LinkWifiInfoSuccessCallback(this));
            // run ends here; the Wi-Fi info is delivered later by the success listener.
            RequestManager.getInstance().addRequest(request);
        } catch (Exception e) {
            e.printStackTrace();

            callback.onError();
        }
    }

}
