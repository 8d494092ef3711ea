/*
 * On success, this disconnects, marks the link connected with setReleConnected(true) and saves it
 * through DeviceStore. It then passes the link and the request's Boolean result to the callback.
 */
package it.cybenex.app.and;

import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.controldevicelibrary.sinapsi.Request;

class SyncLinkSuccessCallback implements Request.SuccessListener<Boolean> {
    final SyncLinkTask task;

    SyncLinkSuccessCallback(SyncLinkTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(Boolean paired, byte pin) {
        task.manager.disconnectDevice();

        task.link.setReleConnected(true);
        DeviceStore.get().addOrUpdate(task.context, task.link);

        task.callback.onSuccessDevice(task.link, paired);
    }
}
