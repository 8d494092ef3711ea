package it.cybenex.app.and;

import it.cybenex.controldevicelibrary.sinapsi.Command;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;
import it.cybenex.controldevicelibrary.sinapsi.exception.RequestException;
import lib.comm.core.request.Request;

/**
 * Every pairing-request failure drops the link, then reports onError. Unlike the verify and
 * authenticate handlers, no NeedPairingException check is made.
 */
class PairTask$FailureListener implements Request.FailureListener
{
    final PairTask task;

    PairTask$FailureListener(PairTask pairtask)
    {
        task = pairtask;
    }

    @Override
    public void onParseError(Command command, byte response[], ParseResponseException parseresponseexception)
    {
        task.manager.disconnectDevice();
        task.callback.onError();
    }

    @Override
    public void onRequestError(Command command, RequestException requestexception)
    {
        task.manager.disconnectDevice();
        task.callback.onError();
    }

    @Override
    public void onFailure(Command command)
    {
        task.manager.disconnectDevice();
        task.callback.onError();
    }
}
