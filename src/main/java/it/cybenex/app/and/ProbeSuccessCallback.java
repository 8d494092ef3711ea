/*
 * Forwards the Boolean from the DisableDoryRequest reply, with the task's device, to the
 * ResultCallback; it stores nothing locally.
 */
package it.cybenex.app.and;

import it.cybenex.controldevicelibrary.sinapsi.Request;

class ProbeSuccessCallback implements Request.SuccessListener<Boolean> {

    final ProbeTask task;

    ProbeSuccessCallback(ProbeTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(Boolean enabled, byte returnCode) {
        task.callback.onSuccessDevice(task.device, enabled);
    }
}
