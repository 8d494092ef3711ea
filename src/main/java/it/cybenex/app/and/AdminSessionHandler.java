package it.cybenex.app.and;

import it.cybenex.app.and.request.ReadInfoRequest;
import it.cybenex.app.and.request.SetNamedValueRequest;
import it.cybenex.controldevicelibrary.sinapsi.RequestManager;

import sdk.request.core.base.TypedRequest;

/**
 * Second step of ControlDeviceAdminTask. It sends a SetNamedValueRequest built from the value that
 * was read.
 */
class AdminSessionHandler implements TypedRequest.SuccessListener<ReadInfoRequest.InfoResult> {

    final ControlDeviceAdminTask task;

    AdminSessionHandler(ControlDeviceAdminTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(ReadInfoRequest.InfoResult result, byte response) {

        // A null result disconnects and reports onError rather than sending the second request.
        if (result == null) {
            task.deviceManager.disconnectDevice();
            task.callback.onError();
            return;
        }

        TypedRequest<Boolean> request = new SetNamedValueRequest(result.value, "YOUR_ADMIN_PASSWORD");
        request.setErrorListener(new AdminSessionCallback(this));
        // The InfoResult is kept so the final success can report it.
        request.setSuccessListener(new AdminSessionResultCallback(this, result));

        RequestManager.getInstance().add(request);
    }
}
