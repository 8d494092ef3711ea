/*
 * First step of the device sync, started by loadSolos: stores each received Solo device locally,
 * then requests the Dory devices with a DorySyncListener that keeps this listener as its parent.
 * It holds the activity and the user that the later steps read through it.
 */
package it.cybenex.app.and.ui.registration;

import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.model.ControlUser;
import it.cybenex.app.and.model.DeviceSolo;
import it.cybenex.app.and.network.NetworkController;

import java.util.List;

class SoloSyncListener implements NetworkController.OnResultNetworkListener<List<DeviceSolo>> {

    final RegistrationSmsActivity activity;
    final ControlUser user;

    SoloSyncListener(RegistrationSmsActivity activity, ControlUser user) {
        this.activity = activity;
        this.user = user;
    }

    @Override
    public void onSuccess(List<DeviceSolo> result) {
        for (DeviceSolo deviceSolo : result) {
            DeviceStore.get().addOrUpdate(activity,deviceSolo);
        }

        NetworkController.get().getMyDorys(new DorySyncListener(this));
    }

    @Override
    public void onError() {
        activity.progressDialog.dismiss();
        activity.showNetworkError();
    }
}
