package it.cybenex.app.and;

import it.cybenex.controldevicelibrary.sinapsi.Command;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;
import it.cybenex.controldevicelibrary.sinapsi.exception.RequestException;
import lib.comm.core.request.Request;

/**
 * Failure handler for fetching the pairing result. It disconnects first, then calls onError, for
 * parse, request and generic failures alike.
 */
class PairResultTask$FailureListener implements Request.FailureListener
{
    final PairResultTask task;

    PairResultTask$FailureListener(PairResultTask pairresulttask)
    {
        task = pairresulttask;
    }

    @Override
    public void onParseError(Command command, byte response[], ParseResponseException parseresponseexception)
    {
        // There is no NeedPairingException check here, so a parse error always reads as onError.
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
