package it.cybenex.app.and;

import it.cybenex.controldevicelibrary.sinapsi.SinapsiRequest;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;
import it.cybenex.controldevicelibrary.sinapsi.exception.RequestException;
import it.cybenex.controldevicelibrary.sinapsi.Request;

/**
 * Failure handler for the second step, sending the encoded answer. It reaches the task through the
 * enclosing challenge listener.
 */
class SecureExchangeTask$RandomChallengeListener$FailureListener implements Request.ErrorListener
{
    final SecureExchangeTask$RandomChallengeListener listener;

    SecureExchangeTask$RandomChallengeListener$FailureListener(SecureExchangeTask$RandomChallengeListener secureexchangetask$randomchallengelistener)
    {
        listener = secureexchangetask$randomchallengelistener;
    }

    @Override
    public void onParseError(SinapsiRequest command, byte response[], ParseResponseException parseresponseexception)
    {
        // Every kind of failure disconnects and then reports onError. NeedPairingException is not
        // singled out, so only the first step can report onNeedPairing.
        listener.task.manager.disconnectDevice();
        listener.task.callback.onError();
    }

    @Override
    public void onRequestError(SinapsiRequest command, RequestException requestexception)
    {
        listener.task.manager.disconnectDevice();
        listener.task.callback.onError();
    }

    @Override
    public void onTimeout(SinapsiRequest command)
    {
        listener.task.manager.disconnectDevice();
        listener.task.callback.onError();
    }
}
