/*
 * Passes the Boolean reply straight through as the second argument of onSuccessDevice, unlike the
 * listeners that always pass true.
 */
package it.cybenex.app.and;

import it.cybenex.controldevicelibrary.sinapsi.Request;

class SoloSetupSuccessListener implements Request.SuccessListener<Boolean> {
    final SoloSetupTask task;

    SoloSetupSuccessListener(SoloSetupTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(Boolean o, byte flags) {
        task.callback.onSuccessDevice(task.device, o);
    }
}
