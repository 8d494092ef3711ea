package it.cybenex.app.and;

import it.cybenex.controldevicelibrary.sinapsi.Request;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;
import it.cybenex.controldevicelibrary.sinapsi.exception.RequestException;
import lib.core.request.base.TypedRequest;

/**
 * Error listener for the wifi-info request. Unlike most of these listeners, parse errors are not
 * checked for pairing.
 */
class LinkWifiInfoErrorCallback implements TypedRequest.ErrorListener {

    final LinkWifiInfoTask task;

    LinkWifiInfoErrorCallback(LinkWifiInfoTask task){
        this.task = task;
    }

    @Override
    public void onParseError(Request request, byte[] responseData, ParseResponseException exception) {
        // Every failure disconnects first and then reports onError.
        task.manager.disconnectDevice();

        task.callback.onError();
    }

    @Override
    public void onRequestError(Request request, RequestException exception) {
        task.manager.disconnectDevice();

        task.callback.onError();
    }

    @Override
    public void onTimeout(Request request) {
        task.manager.disconnectDevice();

        task.callback.onError();
    }
}
