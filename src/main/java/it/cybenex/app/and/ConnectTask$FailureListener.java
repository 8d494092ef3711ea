package it.cybenex.app.and;

import it.cybenex.controldevicelibrary.sinapsi.Command;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;
import it.cybenex.controldevicelibrary.sinapsi.exception.RequestException;
import lib.comm.core.request.Request;

/**
 * Failure handler for ConnectTask. Any parse, request or generic failure closes the connection and
 * then reports onError, and error details are dropped.
 */
class ConnectTask$FailureListener implements Request.FailureListener
{
    final ConnectTask task;

    ConnectTask$FailureListener(ConnectTask connecttask)
    {
        task = connecttask;
    }

    @Override
    public void onParseError(Command command, byte response[], ParseResponseException parseresponseexception)
    {
        // The disconnect precedes the callback, so onError always runs after disconnectDevice.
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
