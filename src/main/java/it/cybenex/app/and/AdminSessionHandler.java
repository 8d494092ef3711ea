/*
 * Runs the second step of an admin session: when the device-info read succeeds, it writes a named
 * value built from the returned info. The error and success listeners it attaches keep this
 * handler, and through it they reach the originating task.
 */
package it.cybenex.app.and;

import it.cybenex.app.and.request.ReadInfoRequest;
import it.cybenex.app.and.request.SetNamedValueRequest;
import it.cybenex.controldevicelibrary.sinapsi.RequestManager;

import it.cybenex.controldevicelibrary.sinapsi.Request;

class AdminSessionHandler implements Request.SuccessListener<ReadInfoRequest.InfoResult> {

    final ControlDeviceAdminTask task;

    AdminSessionHandler(ControlDeviceAdminTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(ReadInfoRequest.InfoResult result, byte response) {

        // A null info result counts as a failure: the connection is closed, onError fires, and no
        // write is queued.
        if (result == null) {
            task.deviceManager.disconnectDevice();
            task.callback.onError();
            return;
        }

        Request<Boolean> request = new SetNamedValueRequest(result.value, "1CWEBADMIN");
        request.setErrorListener(new AdminSessionCallback(this));
        request.setSuccessListener(new AdminSessionResultCallback(this, result));

        RequestManager.getInstance().addRequest(request);
    }
}
