/*
 * Handles failures of LinkSystemInfoTask's GetLinkSystemInfoRequest. Each handler requests a
 * disconnect through the task's manager and then notifies the task's ResultCallback once.
 */
package it.cybenex.app.and;

import it.cybenex.app.and.request.NeedPairingException;
import it.cybenex.controldevicelibrary.sinapsi.Request;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;
import it.cybenex.controldevicelibrary.sinapsi.exception.RequestException;
import it.cybenex.controldevicelibrary.sinapsi.SinapsiRequest;

class LinkSystemInfoErrorCallback implements Request.ErrorListener {

    /**
     * Supplies the manager and callback for every handler.
     */
    final LinkSystemInfoTask task;

    LinkSystemInfoErrorCallback(LinkSystemInfoTask task){
        this.task = task;
    }

    @Override
    public void onParseError(SinapsiRequest request, byte[] responseData, ParseResponseException exception) {
        // The disconnect comes before the notification.
        task.manager.disconnectDevice();

        // A parse failure typed as NeedPairingException becomes onNeedPairing; every other failure
        // becomes onError.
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
