/*
 * Success listener for PairingTask's request: passes the Boolean result with the task's solo
 * device to the task's callback, ignoring the status byte.
 */
package it.cybenex.app.and;

import it.cybenex.controldevicelibrary.sinapsi.Request;

class BooleanResultCallback implements Request.SuccessListener<Boolean> {

    final PairingTask pairingTask;

    BooleanResultCallback(PairingTask pairingTask) {
        this.pairingTask = pairingTask;
    }

    @Override
    public void onSuccess(Boolean result, byte status) {
        pairingTask.callback.onSuccessDevice(pairingTask.solo, result);
    }
}
