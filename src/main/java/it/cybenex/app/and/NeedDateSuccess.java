/*
 * Records the device's answer to the date write, persists the device and forwards the answer.
 */
package it.cybenex.app.and;

import it.cybenex.controldevicelibrary.sinapsi.Request;
import it.cybenex.app.and.db.DeviceStore;

class NeedDateSuccess implements Request.SuccessListener<Boolean> {

    final NeedDateTask task;

    NeedDateSuccess(NeedDateTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(Boolean aBoolean, byte b) {
        // The flag is stored inverted: a reply of true sets needDate to false, and false sets it
        // to true.
        task.device.setNeedDate(!aBoolean);

        DeviceStore.get().addOrUpdate(task.context, task.device);

        // The caller gets the reply as received, not the inverted stored flag.
        task.callback.onSuccessDevice(task.device, aBoolean);
    }
}
