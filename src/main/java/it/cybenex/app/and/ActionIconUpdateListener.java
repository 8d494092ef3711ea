/*
 * Success handler for the icon-update request. It disconnects, records the Integer reply as the
 * device counter, sets the new icon on the action at actionIndex, saves the device and notifies
 * the caller.
 */
package it.cybenex.app.and;

import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.controldevicelibrary.sinapsi.Request;

class ActionIconUpdateListener implements Request.SuccessListener<Integer> {
    final ActionIconUpdateTask task;

    ActionIconUpdateListener(ActionIconUpdateTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(Integer o, byte flags) {
        task.manager.disconnectDevice();
        task.device.setCounter(o);
        task.device.getActions().get(task.actionIndex).setIcon(task.iconId);
        DeviceStore.get().addOrUpdate(task.context, task.device);
        task.callback.onSuccessDevice(task.device, true);
    }
}
