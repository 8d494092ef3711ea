/*
 * When the system info arrives, this stores it on the device, empties the action list, and loads
 * the actions on a new thread, so this callback returns without blocking on the per-action
 * latches.
 */
package it.cybenex.app.and;

import it.cybenex.app.and.model.SoloSystemInfo;
import it.cybenex.controldevicelibrary.sinapsi.Request;

class SystemInfoLoadListener implements Request.SuccessListener<SoloSystemInfo> {
    final SystemInfoLoadTask task;

    SystemInfoLoadListener(SystemInfoLoadTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(SoloSystemInfo systemInfo, byte flags) {
        task.device.setSystemInfo(systemInfo);

        // Cleared first because ActionLoadCallback adds each loaded action to the list; without
        // this, old entries would stay ahead of the new ones.
        task.device.removeActions();
        new Thread(new ActionLoadThread(this, systemInfo)).start();
    }

}
