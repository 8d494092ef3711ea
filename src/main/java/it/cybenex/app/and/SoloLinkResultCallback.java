/*
 * Reports a successful light request by handing the task's solo device and the Boolean result to
 * its callback.
 */
package it.cybenex.app.and;

import it.cybenex.controldevicelibrary.sinapsi.Request;

class SoloLinkResultCallback implements Request.SuccessListener<Boolean> {

    final SoloLinkTask task;

    SoloLinkResultCallback(SoloLinkTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(Boolean result, byte response) {
        task.callback.onSuccessDevice(task.solo, result);
    }
}
