/*
 * Applies an accepted rename. It disconnects, stores the Integer reply as the device counter, sets
 * task.name on the action at task.index, saves the device and reports true.
 */
package it.cybenex.app.and;

import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.model.ControlAction;
import it.cybenex.controldevicelibrary.sinapsi.Request;

class ActionRenameSuccessCallback implements Request.SuccessListener<Integer> {

    final ActionRenameTask task;

    ActionRenameSuccessCallback(ActionRenameTask task){
        this.task = task;
    }

    @Override
    public void onSuccess(Integer result, byte commandId) {
        task.manager.disconnectDevice();

        // The counter is taken from the device's reply, not computed locally.
        task.device.setCounter(result);

        ((ControlAction)task.device.getActions().get(task.index)).setName(task.name);

        // update db
        DeviceStore deviceStore = DeviceStore.get();
        deviceStore.addOrUpdate(task.context, task.device);

        task.callback.onSuccessDevice(task.device, true);
    }
}
