/*
 * After a successful options write, copies all six option values held by DoryOptionsTask into the
 * dory's system info, persists the dory through DeviceStore and reports Boolean.TRUE to the
 * callback.
 */
package it.cybenex.app.and;

import it.cybenex.controldevicelibrary.sinapsi.Request;
import it.cybenex.app.and.db.DeviceStore;

class DoryOptionsSuccess implements Request.SuccessListener<Boolean> {

    final DoryOptionsTask task;

    DoryOptionsSuccess(DoryOptionsTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(Boolean aBoolean, byte b) {
        // Values are taken from the task that sent them, so the local model matches what was
        // written; the response Boolean and byte are not read.
        task.dory.getSystemInfo().setLeftMounted(task.leftMounted);
        task.dory.getSystemInfo().setSmartOpeningEnabled(task.smartOpeningEnabled);
        task.dory.getSystemInfo().setSmartOpeningTime(task.smartOpeningTime);
        task.dory.getSystemInfo().setAutoUnlockingEnabled(task.autoUnlockingEnabled);
        task.dory.getSystemInfo().setAutoUnlockingTime(task.autoUnlockingTime);
        task.dory.getSystemInfo().setAutoOpeningEnabled(task.autoOpeningEnabled);

        // The whole dory is passed to addOrUpdate after all six setters have run.
        DeviceStore.get().addOrUpdate(task.context, task.dory);

        task.callback.onSuccessDevice(task.dory, Boolean.TRUE);
    }
}
