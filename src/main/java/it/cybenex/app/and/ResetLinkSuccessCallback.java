/*
 * Passes the task's device and the request's Boolean result to the caller's ResultCallback; the
 * byte argument is not used.
 */
package it.cybenex.app.and;

import it.cybenex.controldevicelibrary.sinapsi.Request;

class ResetLinkSuccessCallback implements Request.SuccessListener<Boolean> {
    final ResetLinkTask task;

    ResetLinkSuccessCallback(ResetLinkTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(Boolean paired, byte pin) {
        task.callback.onSuccessDevice(task.device, paired);
    }
}
