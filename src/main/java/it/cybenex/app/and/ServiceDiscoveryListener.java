/*
 * Continues a ServiceDiscoveryTask after its BLE command answers. On a result, it queues a
 * SetDoryTimeRequest carrying the data length and checksum the task computed, plus the task's
 * index.
 */
package it.cybenex.app.and;

import it.cybenex.app.and.request.dory.SetDoryTimeRequest;
import it.cybenex.controldevicelibrary.sinapsi.RequestManager;
import it.cybenex.controldevicelibrary.sinapsi.ble.BleManager;

import it.cybenex.controldevicelibrary.sinapsi.Request;

class ServiceDiscoveryListener implements BleManager.ResultListener {

    final ServiceDiscoveryTask task;
    final int length;
    final int checksum;

    ServiceDiscoveryListener(ServiceDiscoveryTask task, int length, int checksum) {
        this.task = task;
        this.length = length;
        this.checksum = checksum;
    }

    @Override
    public void onError() {
        task.callback.onError();
    }

    @Override
    public void onResult(int n) {
        // The value n from the BLE result is not used; the request is built only from values
        // captured at construction.
        Request<Boolean> request = new SetDoryTimeRequest(length, checksum, task.index);
        request.setErrorListener(new ServiceDiscoveryRequestCallback(this));
        request.setSuccessListener(new ServiceDiscoverySuccessCallback(this));

        RequestManager.getInstance().addRequest(request);
    }
}
