/*
 * Error handler for the second link request, the SetLinkKeyRequest queued by
 * DeviceLinkStepListener. Any parse error, request error or timeout disconnects the task's device
 * and calls onError once, so the sequence stops here and the StopLinkRequest is never queued.
 */
package it.cybenex.app.and;

import it.cybenex.controldevicelibrary.sinapsi.SinapsiRequest;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;
import it.cybenex.controldevicelibrary.sinapsi.exception.RequestException;
import it.cybenex.controldevicelibrary.sinapsi.Request;

class DeviceLinkStepErrorCallback implements Request.ErrorListener {
    final DeviceLinkStepListener listener;

    DeviceLinkStepErrorCallback(DeviceLinkStepListener listener) {
        this.listener = listener;
    }

    @Override
    public void onParseError(SinapsiRequest request, byte[] responseBytes, ParseResponseException e) {
        listener.task.manager.disconnectDevice();
        listener.task.callback.onError();
    }

    @Override
    public void onRequestError(SinapsiRequest request, RequestException e) {
        listener.task.manager.disconnectDevice();
        listener.task.callback.onError();
    }

    @Override
    public void onTimeout(SinapsiRequest request) {
        listener.task.manager.disconnectDevice();
        listener.task.callback.onError();
    }
}
