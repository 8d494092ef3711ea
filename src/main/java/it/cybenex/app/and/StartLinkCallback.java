/*
 * Error listener for StartLinkRequest: each failure disconnects the device and then informs the
 * task's callback. It chooses onNeedPairing for a NeedPairingException parse error, and onError
 * for any other parse error, request error or timeout.
 */
package it.cybenex.app.and;

import it.cybenex.app.and.request.NeedPairingException;
import it.cybenex.controldevicelibrary.sinapsi.SinapsiRequest;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;
import it.cybenex.controldevicelibrary.sinapsi.exception.RequestException;
import it.cybenex.controldevicelibrary.sinapsi.Request;

class StartLinkCallback implements Request.ErrorListener {
    final StartLinkTask task;

    StartLinkCallback(StartLinkTask task) {
        this.task = task;
    }

    @Override
    public void onParseError(SinapsiRequest request, byte[] data, ParseResponseException exception) {
        // The caller is notified only after the device has been disconnected.
        task.manager.disconnectDevice();
        if (exception instanceof NeedPairingException) {
            task.callback.onNeedPairing();
        } else {
            task.callback.onError();
        }
    }

    @Override
    public void onRequestError(SinapsiRequest request, RequestException exception) {
        task.manager.disconnectDevice();
        task.callback.onError();
    }

    @Override
    public void onTimeout(SinapsiRequest request) {
        task.manager.disconnectDevice();
        task.callback.onError();
    }
}
