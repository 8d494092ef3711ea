package it.cybenex.app.and;

import it.cybenex.app.and.request.NeedPairingException;
import it.cybenex.controldevicelibrary.sinapsi.SinapsiRequest;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;
import it.cybenex.controldevicelibrary.sinapsi.exception.RequestException;
import it.cybenex.controldevicelibrary.sinapsi.Request;

/**
 * Verify failures always disconnect. A NeedPairingException during parsing becomes onNeedPairing,
 * and every other failure becomes onError.
 */
class VerifyTask$PairingFailureListener implements Request.ErrorListener
{
    final VerifyTask task;

    VerifyTask$PairingFailureListener(VerifyTask verifytask)
    {
        task = verifytask;
    }

    @Override
    public void onParseError(SinapsiRequest command, byte response[], ParseResponseException parseresponseexception)
    {
        task.manager.disconnectDevice();
        // The instanceof check applies to parse errors only, so request errors never yield
        // onNeedPairing.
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
