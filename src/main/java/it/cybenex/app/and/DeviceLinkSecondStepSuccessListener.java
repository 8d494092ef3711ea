/*
 * Ends a successful link sequence by reporting the task's device with true. Unlike the error
 * paths, it does not call disconnectDevice.
 */
package it.cybenex.app.and;

import it.cybenex.controldevicelibrary.sinapsi.Request;

class DeviceLinkSecondStepSuccessListener implements Request.SuccessListener<Boolean> {
    final DeviceLinkSecondStepListener secondStep;

    DeviceLinkSecondStepSuccessListener(DeviceLinkSecondStepListener secondStep) {
        this.secondStep = secondStep;
    }

    @Override
    public void onSuccess(Boolean o, byte flags) {
        secondStep.listener.task.callback.onSuccessDevice(secondStep.listener.task.device, true);
    }
}
