/*
 * Error listener for GetUpdateDeviceInfoResultRequest. All three events call disconnectDevice and
 * then onError; parse failures are not checked for NeedPairingException, so onNeedPairing is never
 * called here.
 */
package it.cybenex.app.and;

import it.cybenex.controldevicelibrary.sinapsi.Request;
import it.cybenex.controldevicelibrary.sinapsi.SinapsiRequest;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;
import it.cybenex.controldevicelibrary.sinapsi.exception.RequestException;

class UpdateDeviceInfoCallback implements Request.ErrorListener {

    /**
     * Task that supplies the DeviceManager and callback.
     */
    final UpdateDeviceInfoTask task;

    UpdateDeviceInfoCallback(UpdateDeviceInfoTask task) {
        this.task = task;
    }

    // Error event
    @Override
    public void onParseError(SinapsiRequest command, byte[] bytes, ParseResponseException e) {
        // disconnectDevice runs before the callback, so the caller is notified only after it
        // returns.
        task.deviceManager.disconnectDevice();
        task.callback.onError();
    }

    // Error event
    @Override
    public void onRequestError(SinapsiRequest command, RequestException e) {
        task.deviceManager.disconnectDevice();
        task.callback.onError();
    }

    // Timeout
    @Override
    public void onTimeout(SinapsiRequest command) {
        task.deviceManager.disconnectDevice();
        task.callback.onError();
    }
}
