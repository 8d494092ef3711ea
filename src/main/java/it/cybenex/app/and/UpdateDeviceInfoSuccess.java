/*
 * Forwards the UpdateDeviceResult parsed from the reply, together with the task's device, to
 * onSuccessDevice; nothing is stored, and disconnectDevice is not called on this path.
 */
package it.cybenex.app.and;

import it.cybenex.controldevicelibrary.sinapsi.Request;
import it.cybenex.app.and.request.link.GetUpdateDeviceInfoResultRequest;

class UpdateDeviceInfoSuccess implements Request.SuccessListener<GetUpdateDeviceInfoResultRequest.UpdateDeviceResult> {
    final UpdateDeviceInfoTask task;

    UpdateDeviceInfoSuccess(UpdateDeviceInfoTask task) {
        this.task = task;
    }

    // Success event
    @Override
    public void onSuccess(GetUpdateDeviceInfoResultRequest.UpdateDeviceResult deviceAvailableUpdateInfo, byte b) {
        task.callback.onSuccessDevice(task.device, deviceAvailableUpdateInfo);
    }
}
