/*
 * Applies a confirmed rename: it sets the requested name on the device, saves the device through
 * DeviceStore and reports success with true. The Boolean in the reply is ignored.
 */
package it.cybenex.app.and;

import it.cybenex.controldevicelibrary.sinapsi.Request;

import it.cybenex.app.and.db.DeviceStore;

class RenameSuccessCallback implements Request.SuccessListener<Boolean> {

    final RenameTask task;

    RenameSuccessCallback(RenameTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(Boolean enabled, byte returnCode) {
        task.device.setName(task.name);
        DeviceStore.get().addOrUpdate(task.context, task.device);
        task.callback.onSuccessDevice(task.device, true);
    }
}
