/*
 * Error listener for PairingTask's request. Every failure path first disconnects through the
 * task's DeviceManager and then reports to the task's callback. A parse failure carrying
 * NeedPairingException becomes onNeedPairing, and every other failure becomes onError.
 */
package it.cybenex.app.and;

import it.cybenex.app.and.request.NeedPairingException;
import it.cybenex.controldevicelibrary.sinapsi.SinapsiRequest;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;
import it.cybenex.controldevicelibrary.sinapsi.exception.RequestException;
import it.cybenex.controldevicelibrary.sinapsi.Request;

class ResponseCallback implements Request.ErrorListener  {

    final PairingTask pairingTask;

    ResponseCallback(PairingTask pairingTask) {
        this.pairingTask = pairingTask;
    }

    @Override
    public void onParseError(SinapsiRequest operation, byte[] response, ParseResponseException e) {
        pairingTask.deviceManager.disconnectDevice();
        // A device that asks for pairing is reported apart from other errors, so the caller can
        // start pairing.
        if (e instanceof NeedPairingException) {
            pairingTask.callback.onNeedPairing();
        } else {
            pairingTask.callback.onError();
        }
    }

    @Override
    public void onRequestError(SinapsiRequest operation, RequestException e) {
        pairingTask.deviceManager.disconnectDevice();
        pairingTask.callback.onError();
    }

    @Override
    public void onTimeout(SinapsiRequest operation) {
        pairingTask.deviceManager.disconnectDevice();
        pairingTask.callback.onError();
    }
}
