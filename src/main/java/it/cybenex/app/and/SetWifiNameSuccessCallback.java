/*
 * Once the device accepts the name, this disconnects and records the name on the link with
 * setReleName. It then saves the link through DeviceStore and reports the link with Boolean.TRUE
 * to the callback.
 */
package it.cybenex.app.and;

import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.controldevicelibrary.sinapsi.Request;

class SetWifiNameSuccessCallback implements Request.SuccessListener<Boolean> {
    final SetWifiNameTask task;

    SetWifiNameSuccessCallback(SetWifiNameTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(Boolean paired, byte val) {
        task.manager.disconnectDevice();

        task.link.setReleName(task.name);
        DeviceStore.get().addOrUpdate(task.context, task.link);

        task.callback.onSuccessDevice(task.link, Boolean.TRUE);
    }
}
