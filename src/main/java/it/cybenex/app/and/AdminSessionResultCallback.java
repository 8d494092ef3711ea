/*
 * Finishes an admin session: once the named-value write succeeds, it reports the device together
 * with the info kept from the earlier read.
 */
package it.cybenex.app.and;

import it.cybenex.app.and.request.ReadInfoRequest;

import it.cybenex.controldevicelibrary.sinapsi.Request;

class AdminSessionResultCallback implements Request.SuccessListener<Boolean> {

    final AdminSessionHandler handler;
    final ReadInfoRequest.InfoResult info;

    AdminSessionResultCallback(AdminSessionHandler handler, ReadInfoRequest.InfoResult info) {
        this.handler = handler;
        this.info = info;
    }

    @Override
    public void onSuccess(Boolean result, byte response) {
        // The write's Boolean result is dropped; the caller gets the stored info instead.
        handler.task.callback.onSuccessDevice(handler.task.device, info);
    }
}
