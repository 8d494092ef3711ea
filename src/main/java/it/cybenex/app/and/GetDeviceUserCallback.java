package it.cybenex.app.and;

import device.base.api.request.Request;
import it.cybenex.app.and.request.NeedPairingException;
import it.cybenex.controldevicelibrary.sinapsi.Command;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;
import it.cybenex.controldevicelibrary.sinapsi.exception.RequestException;

/**
 * Error listener for the user lookup. The connection is always closed before the failure is
 * reported.
 */
class GetDeviceUserCallback implements Request.ErrorListener {

    final GetDeviceUserTask task;

    GetDeviceUserCallback(GetDeviceUserTask task) {
        this.task = task;
    }

    @Override
    public void onParseError(Command command, byte[] bytes, ParseResponseException e) {
        task.deviceManager.disconnectDevice();

        // Only NeedPairingException maps to onNeedPairing; the rest map to onError.
        if (e instanceof NeedPairingException)
            task.callback.onNeedPairing();
        else
            task.callback.onError();
    }

    @Override
    public void onRequestError(Command command, RequestException e) {
        task.deviceManager.disconnectDevice();
        task.callback.onError();
    }

    @Override
    public void onTimeout(Command command) {
        task.deviceManager.disconnectDevice();
        task.callback.onError();
    }
}
