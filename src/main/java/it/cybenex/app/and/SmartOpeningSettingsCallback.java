package it.cybenex.app.and;

import device.base.api.request.Request;
import it.cybenex.app.and.request.NeedPairingException;
import it.cybenex.controldevicelibrary.sinapsi.Command;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;
import it.cybenex.controldevicelibrary.sinapsi.exception.RequestException;

/**
 * Error listener for the smart-opening request. The connection is always closed before callback
 * hears about the failure.
 */
class SmartOpeningSettingsCallback implements Request.ErrorListener {

    final SmartOpeningSettingsTask task;

    SmartOpeningSettingsCallback(SmartOpeningSettingsTask task) {
        this.task = task;
    }

    @Override
    public void onParseError(Command command, byte[] bytes, ParseResponseException e) {
        task.deviceManager.disconnectDevice();

        // A NeedPairingException gets its own callback. All other parse errors collapse into
        // onError.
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
