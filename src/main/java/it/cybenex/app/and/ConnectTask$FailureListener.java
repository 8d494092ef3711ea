package it.cybenex.app.and;

import it.cybenex.controldevicelibrary.sinapsi.SinapsiRequest;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;
import it.cybenex.controldevicelibrary.sinapsi.exception.RequestException;
import it.cybenex.controldevicelibrary.sinapsi.Request;

/**
 * Failure handler for ConnectTask. Any parse, request or generic failure closes the connection and
 * then reports onError, and error details are dropped.
 */
class ConnectTask$FailureListener implements Request.ErrorListener
{
    final ConnectTask task;

    ConnectTask$FailureListener(ConnectTask connecttask)
    {
        task = connecttask;
    }

    @Override
    public void onParseError(SinapsiRequest command, byte response[], ParseResponseException parseresponseexception)
    {
        // The disconnect precedes the callback, so onError always runs after disconnectDevice.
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
