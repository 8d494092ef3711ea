package it.cybenex.app.and;

import lib.core.request.base.TypedRequest;

class SoloBooleanRequestSuccessCallback implements TypedRequest.SuccessListener<Boolean> {

    final SoloBooleanRequestTask task;

    SoloBooleanRequestSuccessCallback(SoloBooleanRequestTask task){
        this.task = task;
    }

    @Override
    public void onSuccess(Boolean result, byte commandId) {
        // The device's Boolean reply is passed on as the result.
        task.callback.onSuccessDevice(task.solo, result);
    }
}
