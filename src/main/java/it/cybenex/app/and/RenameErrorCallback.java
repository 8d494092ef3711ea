/*
 * Handles failure of the SetStringRequest queued by RenameTask. Each path disconnects the device
 * first. A parse error whose exception is a NeedPairingException is reported as onNeedPairing so
 * the caller can pair the device. Any other parse error, request error or timeout becomes a plain
 * onError.
 */
package it.cybenex.app.and;

import it.cybenex.controldevicelibrary.sinapsi.Request;

import it.cybenex.app.and.request.NeedPairingException;
import it.cybenex.controldevicelibrary.sinapsi.SinapsiRequest;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;
import it.cybenex.controldevicelibrary.sinapsi.exception.RequestException;

class RenameErrorCallback implements Request.ErrorListener {

    final RenameTask task;

    RenameErrorCallback(RenameTask task) {
        this.task = task;
    }

    @Override
    public void onParseError(SinapsiRequest request, byte[] response, ParseResponseException ex) {
        task.manager.disconnectDevice();
        if (ex instanceof NeedPairingException) {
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
