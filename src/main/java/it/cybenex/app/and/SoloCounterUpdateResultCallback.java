/*
 * Stores a freshly read position as the solo device's counter, persists the device and reports
 * success.
 */
package it.cybenex.app.and;

import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.model.ActionSolo;

import it.cybenex.controldevicelibrary.sinapsi.Request;

class SoloCounterUpdateResultCallback implements Request.SuccessListener<Integer> {

    final SoloCounterUpdateTask task;

    SoloCounterUpdateResultCallback(SoloCounterUpdateTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(Integer count, byte response) {
        // Next, the action at the task's index loses its cloned flag and the whole device is
        // saved; true is reported regardless of count.
        task.solo.setCounter(count);
        ((ActionSolo) task.solo.getActions().get(task.index)).setCloned(false);
        DeviceStore.get().addOrUpdate(task.context, task.solo);

        task.callback.onSuccessDevice(task.solo, true);
    }
}
