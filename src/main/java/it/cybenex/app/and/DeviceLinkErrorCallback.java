/*
 * Error handler for the first request of the link sequence, queued by DeviceLinkTask. Parse
 * errors, request errors and timeouts are treated alike: each disconnects the device and calls
 * onError, with no separate pairing case.
 */
package it.cybenex.app.and;

import it.cybenex.controldevicelibrary.sinapsi.SinapsiRequest;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;
import it.cybenex.controldevicelibrary.sinapsi.exception.RequestException;
import it.cybenex.controldevicelibrary.sinapsi.Request;

class DeviceLinkErrorCallback implements Request.ErrorListener {
    final DeviceLinkTask task;

    DeviceLinkErrorCallback(DeviceLinkTask task) {
        this.task = task;
    }

    @Override
    public void onParseError(SinapsiRequest request, byte[] responseBytes, ParseResponseException e) {
        task.manager.disconnectDevice();
        task.callback.onError();
    }

    @Override
    public void onRequestError(SinapsiRequest request, RequestException e) {
        task.manager.disconnectDevice();
        task.callback.onError();
    }

    @Override
    public void onTimeout(SinapsiRequest request) {
        task.manager.disconnectDevice();
        task.callback.onError();
    }
}
