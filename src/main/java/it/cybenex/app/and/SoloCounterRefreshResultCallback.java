/*
 * Stores a freshly read dimmer value as the solo device's counter, persists the device and reports
 * success.
 */
package it.cybenex.app.and;

import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.model.ActionSolo;

import it.cybenex.controldevicelibrary.sinapsi.Request;

class SoloCounterRefreshResultCallback implements Request.SuccessListener<Integer> {

    final SoloCounterRefreshTask task;

    SoloCounterRefreshResultCallback(SoloCounterRefreshTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(Integer result, byte data) {
        // Then the action at the task's index is marked not cloned and the device is saved; true
        // is reported whatever the value.
        task.solo.setCounter(result);
        ((ActionSolo) task.solo.getActions().get(task.index)).setCloned(false);
        DeviceStore.get().addOrUpdate(task.context, task.solo);

        task.callback.onSuccessDevice(task.solo, true);
    }
}
