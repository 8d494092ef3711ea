/*
 * Reports the Boolean reply of SoloBooleanRequestTask's SetDimmerRequest to the ResultCallback
 * with the DeviceSolo. The device object is not modified.
 */
package it.cybenex.app.and;

import it.cybenex.controldevicelibrary.sinapsi.Request;

class SoloBooleanRequestSuccessCallback implements Request.SuccessListener<Boolean> {

    final SoloBooleanRequestTask task;

    SoloBooleanRequestSuccessCallback(SoloBooleanRequestTask task){
        this.task = task;
    }

    @Override
    public void onSuccess(Boolean result, byte commandId) {
        task.callback.onSuccessDevice(task.solo, result);
    }
}
