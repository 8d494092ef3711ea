package it.cybenex.app.and;

import it.cybenex.controldevicelibrary.sinapsi.SinapsiRequest;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;
import it.cybenex.controldevicelibrary.sinapsi.exception.RequestException;
import it.cybenex.controldevicelibrary.sinapsi.Request;

/**
 * Failure handler for fetching the pairing result. It disconnects first, then calls onError, for
 * parse, request and generic failures alike.
 */
class PairResultTask$FailureListener implements Request.ErrorListener
{
    final PairResultTask task;

    PairResultTask$FailureListener(PairResultTask pairresulttask)
    {
        task = pairresulttask;
    }

    @Override
    public void onParseError(SinapsiRequest command, byte response[], ParseResponseException parseresponseexception)
    {
        // There is no NeedPairingException check here, so a parse error always reads as onError.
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
