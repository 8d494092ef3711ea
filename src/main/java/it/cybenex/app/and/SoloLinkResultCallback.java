package it.cybenex.app.and;

import sdk.request.core.base.TypedRequest;

class SoloLinkResultCallback implements TypedRequest.SuccessListener<Boolean> {

    final SoloLinkTask task;

    SoloLinkResultCallback(SoloLinkTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(Boolean result, byte response) {
        task.callback.onSuccessDevice(task.solo, result);
    }
}
