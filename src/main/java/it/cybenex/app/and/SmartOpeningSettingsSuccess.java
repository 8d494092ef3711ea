/*
 * Forwards the Boolean reply and the task's device to onSuccessDevice, without storing anything or
 * calling disconnectDevice.
 */
package it.cybenex.app.and;

import it.cybenex.controldevicelibrary.sinapsi.Request;

class SmartOpeningSettingsSuccess implements Request.SuccessListener<Boolean> {

    final SmartOpeningSettingsTask task;

    SmartOpeningSettingsSuccess(SmartOpeningSettingsTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(Boolean aBoolean, byte b) {
        task.callback.onSuccessDevice(task.device, aBoolean);
    }
}
