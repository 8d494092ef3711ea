package it.cybenex.app.and;

import d.b.a.b.b_2.c_2;

import it.cybenex.app.and.request.NeedPairingException;
import it.cybenex.controldevicelibrary.sinapsi.SinapsiRequest;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;
import it.cybenex.controldevicelibrary.sinapsi.exception.RequestException;

/**
 * Each path disconnects before reporting, so the callback never sees a connection left open by
 * this task.
 */
class DaylightErrorCallback implements c_2 {

    final DaylightTask task;

    DaylightErrorCallback(DaylightTask task) {
        this.task = task;
    }

    @Override
    public void a(SinapsiRequest request, byte[] response, ParseResponseException ex) {
        task.manager.disconnectDevice();
        // Pairing is requested only for a NeedPairingException. Other parse failures are reported
        // as errors.
        if (ex instanceof NeedPairingException) {
            task.callback.onNeedPairing();
        } else {
            task.callback.onError();
        }
    }

    @Override
    public void b(SinapsiRequest request, RequestException exception) {
        task.manager.disconnectDevice();
        task.callback.onError();
    }

    @Override
    public void c(SinapsiRequest request) {
        task.manager.disconnectDevice();
        task.callback.onError();
    }
}
