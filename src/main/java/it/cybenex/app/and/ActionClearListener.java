/*
 * Success handler for the action-clear request: it applies the device's reply to the in-memory
 * device and saves it before telling the caller.
 */
package it.cybenex.app.and;

import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.model.ActionSolo;
import it.cybenex.controldevicelibrary.sinapsi.Request;

class ActionClearListener implements Request.SuccessListener<Integer> {
    final ActionClearTask task;

    ActionClearListener(ActionClearTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(Integer o, byte flags) {
        task.manager.disconnectDevice();
        // The Integer reply is stored as the device counter.
        task.device.setCounter(o);
        task.device.getActions().get(task.actionIndex).clear();
        ((ActionSolo)task.device.getActions().get(task.actionIndex)).setCloned(false);
        // Saved before the callback runs, so the store already holds the cleared action when the
        // caller is told.
        DeviceStore.get().addOrUpdate(task.context, task.device);
        task.callback.onSuccessDevice(task.device, true);
    }
}
