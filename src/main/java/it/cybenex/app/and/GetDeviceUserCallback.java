/*
 * Maps failures of the single-user read to the task's callback. Each event calls disconnectDevice
 * on the shared DeviceManager and then reports one result.
 */
package it.cybenex.app.and;

import it.cybenex.controldevicelibrary.sinapsi.Request;
import it.cybenex.app.and.request.NeedPairingException;
import it.cybenex.controldevicelibrary.sinapsi.SinapsiRequest;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;
import it.cybenex.controldevicelibrary.sinapsi.exception.RequestException;

class GetDeviceUserCallback implements Request.ErrorListener {

    /**
     * Task that supplies the DeviceManager and callback to every handler.
     */
    final GetDeviceUserTask task;

    GetDeviceUserCallback(GetDeviceUserTask task) {
        this.task = task;
    }

    @Override
    public void onParseError(SinapsiRequest command, byte[] bytes, ParseResponseException e) {
        task.deviceManager.disconnectDevice();

        // NeedPairingException is singled out among parse errors and reported as onNeedPairing;
        // all other errors, timeouts included, reach onError.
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
