package it.cybenex.app.and;

import it.cybenex.app.and.request.NeedPairingException;
import it.cybenex.controldevicelibrary.sinapsi.SinapsiRequest;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;
import it.cybenex.controldevicelibrary.sinapsi.exception.RequestException;
import it.cybenex.controldevicelibrary.sinapsi.Request;

/**
 * Failure handler for the first step of the exchange, the challenge fetch. The link is dropped
 * before any callback.
 */
class SecureExchangeTask$PairingFailureListener implements Request.ErrorListener
{
    final SecureExchangeTask task;

    SecureExchangeTask$PairingFailureListener(SecureExchangeTask secureexchangetask)
    {
        task = secureexchangetask;
    }

    @Override
    public void onParseError(SinapsiRequest command, byte response[], ParseResponseException parseresponseexception)
    {
        task.manager.disconnectDevice();
        // A NeedPairingException while parsing the challenge becomes onNeedPairing. Any other
        // failure in this step is onError.
        if(parseresponseexception instanceof NeedPairingException)
            task.callback.onNeedPairing();
        else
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
