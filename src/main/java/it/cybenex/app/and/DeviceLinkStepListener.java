/*
 * When the first link request succeeds, this queues the second, a SetLinkKeyRequest carrying the
 * task's key. That request's own success handler queues the third, so the three requests run
 * strictly one after another.
 */
package it.cybenex.app.and;

import it.cybenex.app.and.request.link.SetLinkKeyRequest;
import it.cybenex.controldevicelibrary.sinapsi.RequestManager;
import it.cybenex.controldevicelibrary.sinapsi.Request;

class DeviceLinkStepListener implements Request.SuccessListener<Boolean> {
    final DeviceLinkTask task;

    DeviceLinkStepListener(DeviceLinkTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(Boolean o, byte flags) {
        Request<Boolean> request = new SetLinkKeyRequest(task.key);
        request.setErrorListener(new DeviceLinkStepErrorCallback(this));
        request.setSuccessListener(new DeviceLinkSecondStepListener(this));
        RequestManager.getInstance().addRequest(request);
    }
}
