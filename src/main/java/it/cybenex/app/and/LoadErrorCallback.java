package it.cybenex.app.and;

import d.b.a.b.b_2.c_2;

import it.cybenex.app.and.request.NeedPairingException;
import it.cybenex.controldevicelibrary.sinapsi.SinapsiRequest;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;
import it.cybenex.controldevicelibrary.sinapsi.exception.RequestException;

/**
 * Each path disconnects first, then reports exactly one outcome to the load task's callback.
 */
class LoadErrorCallback implements c_2 {

    final LoadTask task;

    LoadErrorCallback(LoadTask task) {
        this.task = task;
    }

    @Override
    public void a(SinapsiRequest request, byte[] response, ParseResponseException ex) {
        task.manager.disconnectDevice();
        // Only a NeedPairingException leads to onNeedPairing. Every other parse failure is a plain
        // error.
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
