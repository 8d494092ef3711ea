/*
 * When the info read succeeds, this sends a second request that sets a named value from the
 * returned info, and keeps the connection open for it. That request's error and success listeners
 * finish the flow.
 */
package it.cybenex.app.and;

import it.cybenex.app.and.request.ReadInfoRequest;
import it.cybenex.app.and.request.SetNamedValueRequest;
import it.cybenex.controldevicelibrary.sinapsi.RequestManager;
import it.cybenex.controldevicelibrary.sinapsi.Request;

class ReadInfoResultCallback implements Request.SuccessListener<ReadInfoRequest.InfoResult> {
    final ReadInfoTask task;

    ReadInfoResultCallback(ReadInfoTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(ReadInfoRequest.InfoResult info, byte flag) {
        if (info != null) {
            Request<Boolean> request = new SetNamedValueRequest(info.value, "1CWEBADMIN");
            request.setErrorListener(new SetNamedValueCallback(this));
            request.setSuccessListener(new SetNamedValueSuccessCallback(this, info));
            RequestManager.getInstance().addRequest(request);
        } else {
            task.manager.disconnectDevice();
            task.callback.onError();
        }
    }
}
