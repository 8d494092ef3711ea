package it.cybenex.app.and;

import sdk.request.core.base.TypedRequest;

class ControlDeviceResultCallback implements TypedRequest.SuccessListener<Integer> {

    final ControlDeviceRequestTask task;

    ControlDeviceResultCallback(ControlDeviceRequestTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(Integer linkValue, byte response) {
        task.callback.onSuccessDevice(task.device, linkValue);
    }
}
