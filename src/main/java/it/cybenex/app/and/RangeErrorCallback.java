package it.cybenex.app.and;

import d.b.a.b.b_2.c_2;

import it.cybenex.controldevicelibrary.sinapsi.SinapsiRequest;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;
import it.cybenex.controldevicelibrary.sinapsi.exception.RequestException;

/**
 * Every failure path disconnects and reports onError. No NeedPairingException check is made here.
 */
class RangeErrorCallback implements c_2 {

    final RangeTask task;

    RangeErrorCallback(RangeTask task) {
        this.task = task;
    }

    @Override
    public void a(SinapsiRequest request, byte[] response, ParseResponseException ex) {
        task.manager.disconnectDevice();
        task.callback.onError();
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
