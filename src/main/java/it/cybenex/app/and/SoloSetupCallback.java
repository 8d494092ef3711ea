/*
 * Error handler for the option request queued by SoloSetupTask. Each failure first disconnects the
 * task's device, then reports to the task's callback.
 */
package it.cybenex.app.and;

import it.cybenex.app.and.request.NeedPairingException;
import it.cybenex.controldevicelibrary.sinapsi.SinapsiRequest;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;
import it.cybenex.controldevicelibrary.sinapsi.exception.RequestException;
import it.cybenex.controldevicelibrary.sinapsi.Request;

class SoloSetupCallback implements Request.ErrorListener {
    final SoloSetupTask task;

    SoloSetupCallback(SoloSetupTask task) {
        this.task = task;
    }

    @Override
    public void onParseError(SinapsiRequest request, byte[] responseBytes, ParseResponseException e) {
        task.manager.disconnectDevice();
        // A NeedPairingException parse failure leads to onNeedPairing so the caller can pair the
        // device. Other parse failures, request errors and timeouts all become onError.
        if(e instanceof NeedPairingException){
            task.callback.onNeedPairing();
        } else {
            task.callback.onError();
        }
    }

    @Override
    public void onRequestError(SinapsiRequest request, RequestException e) {
        task.manager.disconnectDevice();
        task.callback.onError();
    }

    @Override
    public void onTimeout(SinapsiRequest request) {
        task.manager.disconnectDevice();
        task.callback.onError();
    }
}
