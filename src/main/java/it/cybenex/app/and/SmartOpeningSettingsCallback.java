/*
 * Handles failures of the SetLinkIdRequest sent by SmartOpeningSettingsTask. Every event calls
 * disconnectDevice on the task's DeviceManager before reporting to the callback.
 */
package it.cybenex.app.and;

import it.cybenex.controldevicelibrary.sinapsi.Request;
import it.cybenex.app.and.request.NeedPairingException;
import it.cybenex.controldevicelibrary.sinapsi.SinapsiRequest;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;
import it.cybenex.controldevicelibrary.sinapsi.exception.RequestException;

class SmartOpeningSettingsCallback implements Request.ErrorListener {

    /**
     * Task whose DeviceManager and callback all three handlers use.
     */
    final SmartOpeningSettingsTask task;

    SmartOpeningSettingsCallback(SmartOpeningSettingsTask task) {
        this.task = task;
    }

    @Override
    public void onParseError(SinapsiRequest command, byte[] bytes, ParseResponseException e) {
        task.deviceManager.disconnectDevice();

        // A NeedPairingException parse failure maps to onNeedPairing; every other failure,
        // including request errors and timeouts, maps to onError.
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
