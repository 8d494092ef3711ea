package it.cybenex.app.and;

import it.cybenex.app.and.request.dory.SetDoryTimeRequest;
import it.cybenex.controldevicelibrary.sinapsi.RequestManager;
import it.cybenex.controldevicelibrary.sinapsi.ble.BleManager;

import sdk.request.core.base.TypedRequest;

/**
 * Second step of ServiceDiscoveryTask. It carries the length and checksum computed from the task's
 * data.
 */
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
        TypedRequest<Boolean> request = new SetDoryTimeRequest(length, checksum, task.index);
        request.setErrorListener(new ServiceDiscoveryCallback(this));
        request.setSuccessListener(new ServiceDiscoveryResultCallback(this));

        RequestManager.getInstance().add(request);
    }
}
