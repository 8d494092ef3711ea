/*
 * Sends failures of the date-reading request started by DateTimeSyncTask back to the task's result
 * callback. Every failure first calls disconnectDevice on the task's DeviceManager, then reports
 * either onNeedPairing or onError.
 */
package it.cybenex.app.and;

import it.cybenex.controldevicelibrary.sinapsi.Request;
import it.cybenex.app.and.request.NeedPairingException;
import it.cybenex.controldevicelibrary.sinapsi.SinapsiRequest;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;
import it.cybenex.controldevicelibrary.sinapsi.exception.RequestException;

class DateTimeSyncCallback implements Request.ErrorListener {

    /**
     * The task that owns this listener; every handler reads its deviceManager and callback fields.
     */
    final DateTimeSyncTask task;

    DateTimeSyncCallback(DateTimeSyncTask task) {
        this.task = task;
    }

    @Override
    public void onParseError(SinapsiRequest command, byte[] bytes, ParseResponseException e) {
        task.deviceManager.disconnectDevice();
        // Among parse failures, only a NeedPairingException is reported as onNeedPairing; any
        // other ParseResponseException becomes onError.
        if (e instanceof NeedPairingException)
            task.callback.onNeedPairing();
        else
            task.callback.onError();
    }

    @Override
    public void onRequestError(SinapsiRequest command, RequestException e) {
        task.deviceManager.disconnectDevice();
        task.callback.onError();
    }

    @Override
    public void onTimeout(SinapsiRequest command) {
        task.deviceManager.disconnectDevice();
        task.callback.onError();
    }
}
