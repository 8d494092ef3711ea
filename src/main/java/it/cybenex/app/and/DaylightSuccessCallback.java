/*
 * Applies a confirmed daylight-saving change: it stores the flag in the device's system info,
 * persists the device through DeviceStore and reports success with true.
 */
package it.cybenex.app.and;

import it.cybenex.controldevicelibrary.sinapsi.Request;

import it.cybenex.app.and.db.DeviceStore;

class DaylightSuccessCallback implements Request.SuccessListener<Boolean> {

    final DaylightTask task;

    DaylightSuccessCallback(DaylightTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(Boolean enabled, byte returnCode) {
        // Uses task.enabled, the value that was sent, and not the Boolean the device returned.
        task.solo.getSystemInfo().setDaylightSavingEnabled(task.enabled);
        DeviceStore.get().addOrUpdate(task.context, task.solo);
        task.callback.onSuccessDevice(task.solo, true);
    }
}
