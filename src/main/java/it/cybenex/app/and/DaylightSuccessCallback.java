package it.cybenex.app.and;

import d.b.a.b.b_2.d_2;

import it.cybenex.app.and.db.DeviceStore;

class DaylightSuccessCallback implements d_2<Boolean> {

    final DaylightTask task;

    DaylightSuccessCallback(DaylightTask task) {
        this.task = task;
    }

    @Override
    public void a(Boolean enabled, byte returnCode) {
        // This stores the value that was requested, not the Boolean received here, and persists it
        // before reporting.
        task.solo.getSystemInfo().setDaylightSavingEnabled(task.enabled);
        DeviceStore.get().addOrUpdate(task.context, task.solo);
        task.callback.onSuccessDevice(task.solo, true);
    }
}
