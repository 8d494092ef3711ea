package it.cybenex.app.and;

import it.cybenex.app.and.request.NeedPairingException;
import it.cybenex.controldevicelibrary.sinapsi.SinapsiRequest;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;
import it.cybenex.controldevicelibrary.sinapsi.exception.RequestException;
import it.cybenex.controldevicelibrary.sinapsi.Request;

/**
 * Failure handler that tells a pairing problem apart from other errors. The link is always dropped
 * before the callback runs.
 */
class AuthenticateTask$PairingFailureListener implements Request.ErrorListener
{
    final AuthenticateTask task;

    AuthenticateTask$PairingFailureListener(AuthenticateTask authenticatetask)
    {
        task = authenticatetask;
    }

    @Override
    public void onParseError(SinapsiRequest command, byte response[], ParseResponseException parseresponseexception)
    {
        task.manager.disconnectDevice();
        // Only a NeedPairingException raised while parsing maps to onNeedPairing. Request errors
        // and plain failures always report onError.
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
