/*
 * Forwards a successful link-value read to the task's callback, pairing the task's device with the
 * Integer value read; the response byte is ignored.
 */
package it.cybenex.app.and;

import it.cybenex.controldevicelibrary.sinapsi.Request;

class ControlDeviceResultCallback implements Request.SuccessListener<Integer> {

    final ControlDeviceRequestTask task;

    ControlDeviceResultCallback(ControlDeviceRequestTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(Integer linkValue, byte response) {
        task.callback.onSuccessDevice(task.device, linkValue);
    }
}
