package it.cybenex.app.and;

import it.cybenex.controldevicelibrary.sinapsi.DeviceRequest;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;
import it.cybenex.controldevicelibrary.sinapsi.exception.RequestException;

/**
 * Error paths of the discovery request. Parse errors, request errors and failures all end as
 * onError, with no separate pairing case, unlike the other error listeners.
 */
class ServiceDiscoveryRequestCallback implements common.request.core.base.Request.ErrorListener {
    final ServiceDiscoveryListener listener;

    ServiceDiscoveryRequestCallback(ServiceDiscoveryListener listener) {
        this.listener = listener;
    }

    @Override
    public void onParseError(DeviceRequest request, byte[] data, ParseResponseException exception) {
        listener.task.callback.onError();
    }

    @Override
    public void onRequestError(DeviceRequest request, RequestException exception) {
        listener.task.callback.onError();
    }

    @Override
    public void onFailure(DeviceRequest request) {
        listener.task.callback.onError();
    }
}
