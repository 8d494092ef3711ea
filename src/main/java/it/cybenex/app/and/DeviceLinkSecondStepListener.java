/*
 * Runs when the second link request succeeds and queues the third, a StopLinkRequest. Its error
 * and success handlers get this object so they can reach back to the DeviceLinkTask. The Boolean
 * reply is not checked; any success moves on.
 */
package it.cybenex.app.and;

import it.cybenex.app.and.request.link.StopLinkRequest;
import it.cybenex.controldevicelibrary.sinapsi.RequestManager;
import it.cybenex.controldevicelibrary.sinapsi.Request;

class DeviceLinkSecondStepListener implements Request.SuccessListener<Boolean> {
    final DeviceLinkStepListener listener;

    DeviceLinkSecondStepListener(DeviceLinkStepListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(Boolean o, byte flags) {
        Request<Boolean> request = new StopLinkRequest();
        request.setErrorListener(new DeviceLinkSecondStepErrorCallback(this));
        request.setSuccessListener(new DeviceLinkSecondStepSuccessListener(this));
        RequestManager.getInstance().addRequest(request);
    }
}
