/*
 * After the device accepts the daylight-saving flag, copies task.enabled into the DeviceDory's
 * system info, stores the updated dory through DeviceStore and reports Boolean.TRUE.
 */
package it.cybenex.app.and;

import it.cybenex.controldevicelibrary.sinapsi.Request;
import it.cybenex.app.and.db.DeviceStore;

class DaylightSavingSuccess implements Request.SuccessListener<Boolean> {

    final DaylightSavingTask task;

    DaylightSavingSuccess(DaylightSavingTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(Boolean aBoolean, byte b) {
        // The stored value comes from the task; the response Boolean is not read.
        task.dory.getSystemInfo().setDaylightSavingEnabled(task.enabled);

        DeviceStore.get().addOrUpdate(task.context, task.dory);

        task.callback.onSuccessDevice(task.dory, Boolean.TRUE);
    }
}
