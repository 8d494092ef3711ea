package it.cybenex.app.and;

import d.b.a.b.b_2.d_2;

class ProbeSuccessCallback implements d_2<Boolean> {

    final ProbeTask task;

    ProbeSuccessCallback(ProbeTask task) {
        this.task = task;
    }

    @Override
    public void a(Boolean enabled, byte returnCode) {
        // Forwards the device's Boolean unchanged. Nothing is stored and no disconnect happens
        // here.
        task.callback.onSuccessDevice(task.device, enabled);
    }
}
