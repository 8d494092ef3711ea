/*
 * Error listener for the second request of the read-info flow, reached through the
 * ReadInfoResultCallback that queued it. Each failure disconnects the device, then reports
 * onNeedPairing for a NeedPairingException parse error and onError for anything else.
 */
package it.cybenex.app.and;

import it.cybenex.app.and.request.NeedPairingException;
import it.cybenex.controldevicelibrary.sinapsi.SinapsiRequest;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;
import it.cybenex.controldevicelibrary.sinapsi.exception.RequestException;
import it.cybenex.controldevicelibrary.sinapsi.Request;

class SetNamedValueCallback implements Request.ErrorListener {
    final ReadInfoResultCallback owner;

    SetNamedValueCallback(ReadInfoResultCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onParseError(SinapsiRequest request, byte[] data, ParseResponseException exception) {
        // The InfoResult already read is dropped on these paths; the caller only hears of the
        // failure.
        owner.task.manager.disconnectDevice();
        if (exception instanceof NeedPairingException) {
            owner.task.callback.onNeedPairing();
        } else {
            owner.task.callback.onError();
        }
    }

    @Override
    public void onRequestError(SinapsiRequest request, RequestException exception) {
        owner.task.manager.disconnectDevice();
        owner.task.callback.onError();
    }

    @Override
    public void onTimeout(SinapsiRequest request) {
        owner.task.manager.disconnectDevice();
        owner.task.callback.onError();
    }
}
