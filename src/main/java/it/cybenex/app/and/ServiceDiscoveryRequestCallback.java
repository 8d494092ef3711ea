/*
 * Error listener for a request issued through ServiceDiscoveryListener: parse errors, request
 * errors and timeouts all reach the task's callback as onError.
 */
package it.cybenex.app.and;

import it.cybenex.controldevicelibrary.sinapsi.SinapsiRequest;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;
import it.cybenex.controldevicelibrary.sinapsi.exception.RequestException;
import it.cybenex.controldevicelibrary.sinapsi.Request;

class ServiceDiscoveryRequestCallback implements Request.ErrorListener {
    final ServiceDiscoveryListener listener;

    ServiceDiscoveryRequestCallback(ServiceDiscoveryListener listener) {
        this.listener = listener;
    }

    @Override
    public void onParseError(SinapsiRequest request, byte[] data, ParseResponseException exception) {
        listener.task.callback.onError();
    }

    @Override
    public void onRequestError(SinapsiRequest request, RequestException exception) {
        listener.task.callback.onError();
    }

    @Override
    public void onTimeout(SinapsiRequest request) {
        listener.task.callback.onError();
    }
}
