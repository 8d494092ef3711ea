package it.cybenex.app.and;

import it.cybenex.controldevicelibrary.sinapsi.SinapsiRequest;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;
import it.cybenex.controldevicelibrary.sinapsi.exception.RequestException;
import it.cybenex.controldevicelibrary.sinapsi.Request;

/**
 * Every pairing-request failure drops the link, then reports onError. Unlike the verify and
 * authenticate handlers, no NeedPairingException check is made.
 */
class PairTask$FailureListener implements Request.ErrorListener
{
    final PairTask task;

    PairTask$FailureListener(PairTask pairtask)
    {
        task = pairtask;
    }

    @Override
    public void onParseError(SinapsiRequest command, byte response[], ParseResponseException parseresponseexception)
    {
        task.manager.disconnectDevice();
        task.callback.onError();
    }

    @Override
    public void onRequestError(SinapsiRequest command, RequestException requestexception)
    {
        task.manager.disconnectDevice();
        task.callback.onError();
    }

    @Override
    public void onTimeout(SinapsiRequest command)
    {
        task.manager.disconnectDevice();
        task.callback.onError();
    }
}
