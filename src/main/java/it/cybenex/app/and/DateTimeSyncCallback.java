package it.cybenex.app.and;

import device.base.api.request.Request;
import it.cybenex.app.and.request.NeedPairingException;
import it.cybenex.controldevicelibrary.sinapsi.Command;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;
import it.cybenex.controldevicelibrary.sinapsi.exception.RequestException;

/**
 * Each error path disconnects first and then reports. Callers therefore see the link closed by the
 * time they are notified.
 */
class DateTimeSyncCallback implements Request.ErrorListener {

    final DateTimeSyncTask task;

    DateTimeSyncCallback(DateTimeSyncTask task) {
        this.task = task;
    }

    @Override
    public void onParseError(Command command, byte[] bytes, ParseResponseException e) {
        task.deviceManager.disconnectDevice();
        // A parse failure of type NeedPairingException maps to onNeedPairing; every other failure
        // maps to onError.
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
