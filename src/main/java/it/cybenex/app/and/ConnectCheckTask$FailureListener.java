package it.cybenex.app.and;

import it.cybenex.controldevicelibrary.sinapsi.Command;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;
import it.cybenex.controldevicelibrary.sinapsi.exception.RequestException;
import lib.comm.core.request.Request;

/**
 * Shared failure handler for the connect check. Every kind of failure drops the link before
 * reporting, so onError runs after disconnectDevice.
 */
class ConnectCheckTask$FailureListener implements Request.FailureListener
{
    final ConnectCheckTask task;

    ConnectCheckTask$FailureListener(ConnectCheckTask connectchecktask)
    {
        task = connectchecktask;
    }

    @Override
    public void onParseError(Command command, byte response[], ParseResponseException parseresponseexception)
    {
        // The Command and exception are not inspected, so all three failure kinds look the same to
        // the callback.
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
