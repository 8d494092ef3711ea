/*
 * Ends the authentication flow started by AuthTask when its token request fails. Every failure
 * path (unparseable reply, request error or timeout) disconnects the device first and then reports
 * a plain error through the task's ValueCallback. No parse error here is turned into a pairing
 * request.
 */
package it.cybenex.app.and;

import it.cybenex.controldevicelibrary.sinapsi.Request;

import it.cybenex.controldevicelibrary.sinapsi.SinapsiRequest;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;
import it.cybenex.controldevicelibrary.sinapsi.exception.RequestException;

class AuthErrorCallback implements Request.ErrorListener {

    final AuthTask task;

    AuthErrorCallback(AuthTask task) {
        this.task = task;
    }

    @Override
    public void onParseError(SinapsiRequest request, byte[] response, ParseResponseException ex) {
        task.manager.disconnectDevice();
        task.callback.onError();
    }

    @Override
    public void onRequestError(SinapsiRequest request, RequestException exception) {
        task.manager.disconnectDevice();
        task.callback.onError();
    }

    @Override
    public void onTimeout(SinapsiRequest request) {
        task.manager.disconnectDevice();
        task.callback.onError();
    }
}
