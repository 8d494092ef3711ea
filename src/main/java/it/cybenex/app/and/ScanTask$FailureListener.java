package it.cybenex.app.and;

import it.cybenex.controldevicelibrary.sinapsi.Command;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;
import it.cybenex.controldevicelibrary.sinapsi.exception.RequestException;
import lib.comm.core.request.Request;

/**
 * Any failure of the scan-result request disconnects, then reports onError. The command and error
 * details are discarded.
 */
class ScanTask$FailureListener implements Request.FailureListener
{
    final ScanTask task;

    ScanTask$FailureListener(ScanTask scantask)
    {
        task = scantask;
    }

    @Override
    public void onParseError(Command command, byte response[], ParseResponseException parseresponseexception)
    {
        // The disconnect comes first, so the callback runs only after the link is dropped.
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
