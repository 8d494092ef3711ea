package it.cybenex.app.and;

import d.b.a.b.b_2.c_2;

import it.cybenex.app.and.request.NeedPairingException;
import it.cybenex.controldevicelibrary.sinapsi.SinapsiRequest;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;
import it.cybenex.controldevicelibrary.sinapsi.exception.RequestException;

/**
 * Every path disconnects first, then reports exactly one outcome to the rename task's callback.
 */
class RenameErrorCallback implements c_2 {

    final RenameTask task;

    RenameErrorCallback(RenameTask task) {
        this.task = task;
    }

    @Override
    public void a(SinapsiRequest request, byte[] response, ParseResponseException ex) {
        task.manager.disconnectDevice();
        // Only a parse failure that is a NeedPairingException asks for pairing. Everything else is
        // a plain error.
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
