/*
 * Handles failures of the named-value write that AdminSessionHandler queues once the device-info
 * read has succeeded. Each of the three error paths first drops the connection through the task's
 * DeviceManager and then reports one outcome to the task's callback.
 */
package it.cybenex.app.and;

import it.cybenex.app.and.request.NeedPairingException;
import it.cybenex.controldevicelibrary.sinapsi.Request;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;
import it.cybenex.controldevicelibrary.sinapsi.exception.RequestException;
import it.cybenex.controldevicelibrary.sinapsi.SinapsiRequest;


class AdminSessionCallback implements Request.ErrorListener {

    final AdminSessionHandler handler;

    AdminSessionCallback(AdminSessionHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onParseError(SinapsiRequest request, byte[] data, ParseResponseException error) {
        handler.task.deviceManager.disconnectDevice();

        // A pairing failure is told apart from other parse failures, so the caller can start
        // pairing instead of treating it as a generic error.
        if (error instanceof NeedPairingException) {
            handler.task.callback.onNeedPairing();
        } else {
            handler.task.callback.onError();
        }
    }

    @Override
    public void onRequestError(SinapsiRequest request, RequestException error) {
        handler.task.deviceManager.disconnectDevice();
        handler.task.callback.onError();
    }

    @Override
    public void onTimeout(SinapsiRequest request) {
        handler.task.deviceManager.disconnectDevice();
        handler.task.callback.onError();
    }
}
