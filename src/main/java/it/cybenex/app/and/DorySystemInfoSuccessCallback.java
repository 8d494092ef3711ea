/*
 * Stores the fetched DorySystemInfo on the device and clears its actions. It then asks the manager
 * to build one ActionDory from the device's address and serial. DoryActionAddCallback finishes the
 * flow, so nothing is reported from here.
 */
package it.cybenex.app.and;

import it.cybenex.app.and.model.ActionDory;
import it.cybenex.app.and.model.DorySystemInfo;
import it.cybenex.controldevicelibrary.sinapsi.Request;

class DorySystemInfoSuccessCallback implements Request.SuccessListener<DorySystemInfo> {

    final DorySystemInfoTask task;

    DorySystemInfoSuccessCallback(DorySystemInfoTask task){
        this.task = task;
    }

    @Override
    public void onSuccess(DorySystemInfo result, byte commandId) {
        task.device.setSystemInfo(result);
        // Clearing first means the ActionDory added later replaces any earlier actions instead of
        // joining them.
        task.device.removeActions();

        // The first argument is 0 and is passed as it stands.
        ActionDory dory = new ActionDory(0, task.device.getAddress(), task.device.getSerial());
        task.manager.updateDory(dory, new DoryActionAddCallback(this));
    }
}
