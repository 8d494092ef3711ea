/*
 * Handles failures of the request queued by ActionCloneTask. Each of the three handlers first
 * drops the connection through the task's manager and then reports once to the task's
 * ResultCallback.
 */
package it.cybenex.app.and;

import it.cybenex.app.and.request.NeedPairingException;
import it.cybenex.controldevicelibrary.sinapsi.Request;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;
import it.cybenex.controldevicelibrary.sinapsi.exception.RequestException;
import it.cybenex.controldevicelibrary.sinapsi.SinapsiRequest;

class ActionCloneErrorCallback implements Request.ErrorListener {

    /**
     * Gives access to the manager to disconnect and the callback to notify.
     */
    final ActionCloneTask task;

    ActionCloneErrorCallback(ActionCloneTask task){
        this.task = task;
    }

    @Override
    public void onParseError(SinapsiRequest request, byte[] responseData, ParseResponseException exception) {
        // The disconnect is requested before the caller hears of the error.
        task.manager.disconnectDevice();

        // Only a parse failure typed as NeedPairingException goes to onNeedPairing; any other
        // parse failure is a plain error.
        if(exception instanceof NeedPairingException)
            task.callback.onNeedPairing();
        else
            task.callback.onError();
    }

    @Override
    public void onRequestError(SinapsiRequest request, RequestException exception) {
        task.manager.disconnectDevice();

        task.callback.onError();
    }

    @Override
    public void onTimeout(SinapsiRequest request) {
        task.manager.disconnectDevice();

        task.callback.onError();
    }
}
