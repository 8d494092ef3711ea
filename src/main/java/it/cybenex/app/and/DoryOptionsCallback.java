package it.cybenex.app.and;

import device.base.api.request.Request;
import it.cybenex.app.and.request.NeedPairingException;
import it.cybenex.controldevicelibrary.sinapsi.Command;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;
import it.cybenex.controldevicelibrary.sinapsi.exception.RequestException;

/**
 * Error listener for the options request. Every path disconnects before notifying callback.
 */
class DoryOptionsCallback implements Request.ErrorListener {

    final DoryOptionsTask task;

    DoryOptionsCallback(DoryOptionsTask task) {
        this.task = task;
    }

    @Override
    public void onParseError(Command command, byte[] bytes, ParseResponseException e) {
        task.deviceManager.disconnectDevice();

        // A NeedPairingException is reported as onNeedPairing; any other parse failure is reported
        // as onError.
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
