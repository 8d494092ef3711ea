package it.cybenex.app.and;

import device.base.api.request.Request;
import it.cybenex.app.and.request.NeedPairingException;
import it.cybenex.controldevicelibrary.sinapsi.Command;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;
import it.cybenex.controldevicelibrary.sinapsi.exception.RequestException;

/**
 * Error listener for the users data request. The connection is always closed before callback is
 * notified.
 */
class UsersDataCallback implements Request.ErrorListener {

    final UsersDataTask task;

    UsersDataCallback(UsersDataTask task) {
        this.task = task;
    }

    @Override
    public void onParseError(Command command, byte[] bytes, ParseResponseException e) {
        task.deviceManager.disconnectDevice();

        // NeedPairingException maps to onNeedPairing; every other parse error maps to onError.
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
