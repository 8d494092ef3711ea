/*
 * Handles failures of the link-value read queued by ControlDeviceRequestTask. For each of the
 * three failure kinds, the connection is closed first and then exactly one callback method runs.
 */
package it.cybenex.app.and;

import it.cybenex.app.and.request.NeedPairingException;
import it.cybenex.controldevicelibrary.sinapsi.Request;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;
import it.cybenex.controldevicelibrary.sinapsi.exception.RequestException;
import it.cybenex.controldevicelibrary.sinapsi.SinapsiRequest;


class ControlDeviceRequestCallback implements Request.ErrorListener {

    final ControlDeviceRequestTask task;

    ControlDeviceRequestCallback(ControlDeviceRequestTask task) {
        this.task = task;
    }

    @Override
    public void onParseError(SinapsiRequest request, byte[] data, ParseResponseException error) {
        task.deviceManager.disconnectDevice();

        // A NeedPairingException maps to onNeedPairing so the caller can pair the device; any
        // other parse failure, like request errors and timeouts, maps to onError.
        if (error instanceof NeedPairingException) {
            task.callback.onNeedPairing();
        } else {
            task.callback.onError();
        }
    }

    @Override
    public void onRequestError(SinapsiRequest request, RequestException error) {
        task.deviceManager.disconnectDevice();
        task.callback.onError();
    }

    @Override
    public void onTimeout(SinapsiRequest request) {
        task.deviceManager.disconnectDevice();
        task.callback.onError();
    }
}
