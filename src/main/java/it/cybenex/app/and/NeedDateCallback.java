/*
 * Error listener for the SetDateRequest sent by NeedDateTask. Each event calls disconnectDevice on
 * the task's DeviceManager and then reports to the task's callback.
 */
package it.cybenex.app.and;

import it.cybenex.controldevicelibrary.sinapsi.Request;
import it.cybenex.app.and.request.NeedPairingException;
import it.cybenex.controldevicelibrary.sinapsi.SinapsiRequest;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;
import it.cybenex.controldevicelibrary.sinapsi.exception.RequestException;

class NeedDateCallback implements Request.ErrorListener {

    /**
     * The task provides the DeviceManager and callback used below.
     */
    final NeedDateTask task;

    NeedDateCallback(NeedDateTask task) {
        this.task = task;
    }

    @Override
    public void onParseError(SinapsiRequest command, byte[] bytes, ParseResponseException e) {
        task.deviceManager.disconnectDevice();

        // Pairing is requested only when the parse failure is a NeedPairingException; other parse
        // failures, request errors and timeouts all report onError.
        if (e instanceof NeedPairingException)
            task.callback.onNeedPairing();
        else
            task.callback.onError();
    }

    @Override
    public void onRequestError(SinapsiRequest command, RequestException e) {
        task.deviceManager.disconnectDevice();
        task.callback.onError();
    }

    @Override
    public void onTimeout(SinapsiRequest command) {
        task.deviceManager.disconnectDevice();
        task.callback.onError();
    }
}
