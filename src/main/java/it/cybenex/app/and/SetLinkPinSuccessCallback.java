/*
 * After the pin request succeeds, this disconnects and stores the task's value on the link with
 * setReleIcon. It then saves the link through DeviceStore and reports success with Boolean.TRUE.
 */
package it.cybenex.app.and;

import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.controldevicelibrary.sinapsi.Request;

class SetLinkPinSuccessCallback implements Request.SuccessListener<Boolean> {
    final SetLinkPinTask task;

    SetLinkPinSuccessCallback(SetLinkPinTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(Boolean paired, byte val) {
        task.manager.disconnectDevice();

        task.link.setReleIcon(task.value);
        DeviceStore.get().addOrUpdate(task.context, task.link);

        task.callback.onSuccessDevice(task.link, Boolean.TRUE);
    }
}
