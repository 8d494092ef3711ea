/*
 * Handles the Boolean reply to ActionCloneTask's SetTimerRequest. It disconnects first. On true it
 * marks the indexed action as cloned, saves the device and reports true; on false it reports the
 * unchanged device with false.
 */
package it.cybenex.app.and;

import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.model.ActionSolo;
import it.cybenex.controldevicelibrary.sinapsi.Request;

class ActionCloneSuccessCallback implements Request.SuccessListener<Boolean> {

    final ActionCloneTask task;

    ActionCloneSuccessCallback(ActionCloneTask task){
        this.task = task;
    }

    @Override
    public void onSuccess(Boolean result, byte commandId) {
        task.manager.disconnectDevice();

        if(result) {
            ((ActionSolo)task.device.getActions().get(task.index)).setCloned(true);

            // update db
            DeviceStore deviceStore = DeviceStore.get();
            // Saving happens before onSuccessDevice, so the caller sees a device already written
            // to the store.
            deviceStore.addOrUpdate(task.context, task.device);

            task.callback.onSuccessDevice(task.device, true);
        }else{
            task.callback.onSuccessDevice(task.device, false);
        }
    }
}
