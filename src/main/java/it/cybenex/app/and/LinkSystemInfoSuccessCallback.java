/*
 * Stores the fetched LinkSystemInfo on the DeviceLink. It then reports true, passing the same link
 * object it just updated.
 */
package it.cybenex.app.and;

import it.cybenex.app.and.model.link.LinkSystemInfo;
import it.cybenex.controldevicelibrary.sinapsi.Request;

class LinkSystemInfoSuccessCallback implements Request.SuccessListener<LinkSystemInfo> {

    final LinkSystemInfoTask task;

    LinkSystemInfoSuccessCallback(LinkSystemInfoTask task){
        this.task = task;
    }

    @Override
    public void onSuccess(LinkSystemInfo result, byte commandId) {
        // The info is stored before the callback, so the caller sees the updated link.
        task.link.setSystemInfo(result);

        task.callback.onSuccessDevice(task.link, true);
    }
}
