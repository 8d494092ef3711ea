/*
 * Error handler for the password request queued by DeviceStringRequestTask. Parse errors, request
 * errors and timeouts are handled the same way: each disconnects the task's device and then calls
 * onError, with no separate pairing case.
 */
package it.cybenex.app.and;

import it.cybenex.controldevicelibrary.sinapsi.SinapsiRequest;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;
import it.cybenex.controldevicelibrary.sinapsi.exception.RequestException;
import it.cybenex.controldevicelibrary.sinapsi.Request;

class DeviceStringRequestErrorCallback implements Request.ErrorListener {
    final DeviceStringRequestTask task;

    DeviceStringRequestErrorCallback(DeviceStringRequestTask task) {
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
