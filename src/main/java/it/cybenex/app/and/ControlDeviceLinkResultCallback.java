package it.cybenex.app.and;

import sdk.request.core.base.TypedRequest;

class ControlDeviceLinkResultCallback implements TypedRequest.SuccessListener<Boolean> {

    final ControlDeviceLinkTask task;

    ControlDeviceLinkResultCallback(ControlDeviceLinkTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(Boolean result, byte response) {
        task.callback.onSuccessDevice(task.device, result);
    }
}
