package it.cybenex.app.and;

import it.cybenex.controldevicelibrary.sinapsi.SinapsiRequest;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;
import it.cybenex.controldevicelibrary.sinapsi.exception.RequestException;
import it.cybenex.controldevicelibrary.sinapsi.Request;

/**
 * Shared failure handler for the connect check. Every kind of failure drops the link before
 * reporting, so onError runs after disconnectDevice.
 */
class ConnectCheckTask$FailureListener implements Request.ErrorListener
{
    final ConnectCheckTask task;

    ConnectCheckTask$FailureListener(ConnectCheckTask connectchecktask)
    {
        task = connectchecktask;
    }

    @Override
    public void onParseError(SinapsiRequest command, byte response[], ParseResponseException parseresponseexception)
    {
        // The Command and exception are not inspected, so all three failure kinds look the same to
        // the callback.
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
