/*
 * Reports a successful link-mode request by passing the task's device and the request's Boolean
 * result to the task's callback.
 */
package it.cybenex.app.and;

import it.cybenex.controldevicelibrary.sinapsi.Request;

class ControlDeviceLinkResultCallback implements Request.SuccessListener<Boolean> {

    final ControlDeviceLinkTask task;

    ControlDeviceLinkResultCallback(ControlDeviceLinkTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(Boolean result, byte response) {
        task.callback.onSuccessDevice(task.device, result);
    }
}
