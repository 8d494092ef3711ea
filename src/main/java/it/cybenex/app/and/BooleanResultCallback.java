package it.cybenex.app.and;

class BooleanResultCallback implements device.request.api.base.Request.ResultListener<Boolean> {

    final PairingTask pairingTask;

    BooleanResultCallback(PairingTask pairingTask) {
        this.pairingTask = pairingTask;
    }

    @Override
    public void onResult(Boolean result, byte status) {
        // Unlike the error paths, success leaves the device connected, and status is not passed
        // on.
        pairingTask.callback.onSuccessDevice(pairingTask.solo, result);
    }
}
