/*
 * When the request reports true, this calls writeData with first argument 0x00, the task's data
 * and the task's callback. A false result is reported as onError.
 */
package it.cybenex.app.and;

import it.cybenex.controldevicelibrary.sinapsi.Request;

class ServiceDiscoverySuccessCallback implements Request.SuccessListener<Boolean> {
    final ServiceDiscoveryListener listener;

    ServiceDiscoverySuccessCallback(ServiceDiscoveryListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(Boolean paired, byte val) {
        if (paired) {
            listener.task.deviceManager.writeData(0x00, listener.task.data, listener.task.callback);
        } else {
            listener.task.callback.onError();
        }
    }
}
