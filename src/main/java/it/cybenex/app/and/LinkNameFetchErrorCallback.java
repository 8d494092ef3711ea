/*
 * Handles failures of LinkNameFetchTask's GetLinkNameRequest. Each of the three handlers
 * disconnects through the task's manager and then reports onError.
 */
package it.cybenex.app.and;

import it.cybenex.controldevicelibrary.sinapsi.Request;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;
import it.cybenex.controldevicelibrary.sinapsi.exception.RequestException;
import it.cybenex.controldevicelibrary.sinapsi.SinapsiRequest;

class LinkNameFetchErrorCallback implements Request.ErrorListener {

    /**
     * Supplies the manager and callback.
     */
    final LinkNameFetchTask task;

    LinkNameFetchErrorCallback(LinkNameFetchTask task){
        this.task = task;
    }

    @Override
    public void onParseError(SinapsiRequest request, byte[] responseData, ParseResponseException exception) {
        task.manager.disconnectDevice();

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
