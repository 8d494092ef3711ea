/*
 * Turns failures of a SetLockTask request into callback events on that task. Parse errors caused
 * by NeedPairingException become onNeedPairing, while other parse errors, request errors and
 * timeouts become onError.
 */
package it.cybenex.app.and;

import it.cybenex.app.and.request.NeedPairingException;
import it.cybenex.controldevicelibrary.sinapsi.Request;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;
import it.cybenex.controldevicelibrary.sinapsi.exception.RequestException;
import it.cybenex.controldevicelibrary.sinapsi.SinapsiRequest;


/**
 * Error listener for a SetLockTask request. Every path disconnects first and then reports exactly
 * one outcome.
 */
class SoloPairingCallback implements Request.ErrorListener {

    /**
     * The task supplies the DeviceManager to disconnect and the callback to notify; this listener
     * holds nothing else.
     */
    final SetLockTask task;

    SoloPairingCallback(SetLockTask task) {
        this.task = task;
    }

    @Override
    public void onParseError(SinapsiRequest request, byte[] data, ParseResponseException e) {
        task.deviceManager.disconnectDevice();

        // Pairing is the only failure the caller is told apart; callers that can pair act on
        // onNeedPairing.
        if (e instanceof NeedPairingException) {
            task.callback.onNeedPairing();
        } else {
            task.callback.onError();
        }
    }

    @Override
    public void onRequestError(SinapsiRequest request, RequestException e) {
        task.deviceManager.disconnectDevice();
        task.callback.onError();
    }

    @Override
    public void onTimeout(SinapsiRequest request) {
        task.deviceManager.disconnectDevice();
        task.callback.onError();
    }
}
