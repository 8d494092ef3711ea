/*
 * Error listener for the daylight-saving flag request sent by DaylightSavingTask. Each handler
 * calls disconnectDevice on the task's DeviceManager first, then calls one result method on the
 * task's callback.
 */
package it.cybenex.app.and;

import it.cybenex.controldevicelibrary.sinapsi.Request;
import it.cybenex.app.and.request.NeedPairingException;
import it.cybenex.controldevicelibrary.sinapsi.SinapsiRequest;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;
import it.cybenex.controldevicelibrary.sinapsi.exception.RequestException;

class DaylightSavingCallback implements Request.ErrorListener {

    /**
     * Source of the shared DeviceManager and result callback used by every handler.
     */
    final DaylightSavingTask task;

    DaylightSavingCallback(DaylightSavingTask task) {
        this.task = task;
    }

    @Override
    public void onParseError(SinapsiRequest command, byte[] bytes, ParseResponseException e) {
        task.deviceManager.disconnectDevice();

        // Only a NeedPairingException among parse failures maps to onNeedPairing; request errors
        // and timeouts always map to onError.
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
