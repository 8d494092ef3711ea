/*
 * Forwards the LinkWifiInfo reply to the ResultCallback together with the task's device. Nothing
 * is stored on the device.
 */
package it.cybenex.app.and;

import it.cybenex.app.and.request.link.LinkWifiInfo;
import it.cybenex.controldevicelibrary.sinapsi.Request;

class LinkWifiInfoSuccessCallback implements Request.SuccessListener<LinkWifiInfo> {

    final LinkWifiInfoTask task;

    LinkWifiInfoSuccessCallback(LinkWifiInfoTask task){
        this.task = task;
    }

    @Override
    public void onSuccess(LinkWifiInfo result, byte commandId) {
        task.callback.onSuccessDevice(task.device, result);
    }
}
