package it.cybenex.app.and;

import sdk.request.core.base.TypedRequest;

class SoloPairingResultCallback implements TypedRequest.SuccessListener<Boolean> {

    final ConnectTask2 task;

    SoloPairingResultCallback(ConnectTask2 task) {
        this.task = task;
    }

    @Override
    public void onSuccess(Boolean result, byte response) {
        task.callback.onSuccessDevice(task.device, result);
    }
}
