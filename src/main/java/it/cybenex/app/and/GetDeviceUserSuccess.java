/*
 * Passes the DeviceUser parsed from the reply, together with the task's device, to
 * onSuccessDevice; unlike the error handlers, it does not call disconnectDevice.
 */
package it.cybenex.app.and;

import it.cybenex.controldevicelibrary.sinapsi.Request;
import it.cybenex.app.and.model.DeviceUser;

class GetDeviceUserSuccess implements Request.SuccessListener<DeviceUser> {

    final GetDeviceUserTask task;

    GetDeviceUserSuccess(GetDeviceUserTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(DeviceUser deviceUser, byte b) {
        task.callback.onSuccessDevice(task.device, deviceUser);
    }
}
