/*
 * Forwards the task's device and the Boolean result of StartLinkRequest to the caller's
 * ResultCallback; the byte argument is not used.
 */
package it.cybenex.app.and;

import it.cybenex.controldevicelibrary.sinapsi.Request;

class StartLinkSuccessCallback implements Request.SuccessListener<Boolean> {
    final StartLinkTask task;

    StartLinkSuccessCallback(StartLinkTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(Boolean paired, byte pin) {
        task.callback.onSuccessDevice(task.device, paired);
    }
}
