package it.cybenex.app.and;

import d.b.a.b.b_2.d_2;

import it.cybenex.app.and.db.DeviceStore;

class RenameSuccessCallback implements d_2<Boolean> {

    final RenameTask task;

    RenameSuccessCallback(RenameTask task) {
        this.task = task;
    }

    @Override
    public void a(Boolean enabled, byte returnCode) {
        // The local name changes and is stored only after the device acknowledges, and before
        // success is reported.
        task.device.setName(task.name);
        DeviceStore.get().addOrUpdate(task.context, task.device);
        task.callback.onSuccessDevice(task.device, true);
    }
}
