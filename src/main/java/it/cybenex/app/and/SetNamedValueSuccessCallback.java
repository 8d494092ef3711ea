package it.cybenex.app.and;

import it.cybenex.app.and.request.ReadInfoRequest;
import it.cybenex.controldevicelibrary.sinapsi.Request;

class SetNamedValueSuccessCallback implements Request.SuccessListener<Boolean> {
    final ReadInfoResultCallback owner;
    final ReadInfoRequest.InfoResult info;

    SetNamedValueSuccessCallback(ReadInfoResultCallback owner, ReadInfoRequest.InfoResult info) {
        this.owner = owner;
        this.info = info;
    }

    @Override
    public void onSuccess(Boolean paired, byte pin) {
        // The connection is closed, then the caller gets the device and the InfoResult from the
        // first request. This request's own result is ignored.
        owner.task.manager.disconnectDevice();
        owner.task.callback.onSuccessDevice(owner.task.device, info);
    }
}
