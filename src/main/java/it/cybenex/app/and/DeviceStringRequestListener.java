/*
 * On success, reports the task's device with true. It ignores the Boolean reply and does not call
 * disconnectDevice.
 */
package it.cybenex.app.and;

import it.cybenex.controldevicelibrary.sinapsi.Request;

class DeviceStringRequestListener implements Request.SuccessListener<Boolean> {
    final DeviceStringRequestTask task;

    DeviceStringRequestListener(DeviceStringRequestTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(Boolean o, byte flags) {
        task.callback.onSuccessDevice(task.device, true);
    }
}
