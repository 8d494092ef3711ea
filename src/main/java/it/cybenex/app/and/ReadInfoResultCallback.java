package it.cybenex.app.and;

import it.cybenex.app.and.request.ReadInfoRequest;
import it.cybenex.app.and.request.SetNamedValueRequest;
import it.cybenex.controldevicelibrary.sinapsi.RequestExecutor;

/**
 * Second step of the info read. It sends SetNamedValueRequest without disconnecting between the
 * two requests.
 */
class ReadInfoResultCallback implements common.request.core.base.Request.SuccessListener<ReadInfoRequest.InfoResult> {
    final ReadInfoTask task;

    ReadInfoResultCallback(ReadInfoTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(ReadInfoRequest.InfoResult info, byte flag) {
        // A null info ends the chain: disconnect, then onError.
        if (info != null) {
            common.request.core.base.Request<Boolean> request = new SetNamedValueRequest(info.value, "1CWEBADMIN");
            request.setErrorListener(new SetNamedValueCallback(this));
            // info is kept so the caller receives it once the second request succeeds.
            request.setSuccessListener(new SetNamedValueSuccessCallback(this, info));
            RequestExecutor.getInstance().execute(request);
        } else {
            task.manager.disconnectDevice();
            task.callback.onError();
        }
    }
}
