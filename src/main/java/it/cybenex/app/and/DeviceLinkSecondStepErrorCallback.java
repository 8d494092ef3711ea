/*
 * Error handler for the last request of the link sequence, the StopLinkRequest queued by
 * DeviceLinkSecondStepListener. It reaches the original DeviceLinkTask through
 * secondStep.listener.task. On any failure it disconnects that task's device and calls onError, so
 * a failure at the last step ends the sequence just as one at the first step does.
 */
package it.cybenex.app.and;

import it.cybenex.controldevicelibrary.sinapsi.SinapsiRequest;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;
import it.cybenex.controldevicelibrary.sinapsi.exception.RequestException;
import it.cybenex.controldevicelibrary.sinapsi.Request;

class DeviceLinkSecondStepErrorCallback implements Request.ErrorListener {
    final DeviceLinkSecondStepListener secondStep;

    DeviceLinkSecondStepErrorCallback(DeviceLinkSecondStepListener secondStep) {
        this.secondStep = secondStep;
    }

    @Override
    public void onParseError(SinapsiRequest request, byte[] responseBytes, ParseResponseException e) {
        secondStep.listener.task.manager.disconnectDevice();
        secondStep.listener.task.callback.onError();
    }

    @Override
    public void onRequestError(SinapsiRequest request, RequestException e) {
        secondStep.listener.task.manager.disconnectDevice();
        secondStep.listener.task.callback.onError();
    }

    @Override
    public void onTimeout(SinapsiRequest request) {
        secondStep.listener.task.manager.disconnectDevice();
        secondStep.listener.task.callback.onError();
    }
}
