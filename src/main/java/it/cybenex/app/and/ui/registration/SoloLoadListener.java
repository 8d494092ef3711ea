/*
 * First step of the device load chain started by loadUserDevices: stores each solo device, then
 * asks for dory devices, after which links follow; each later listener reaches the activity and
 * user through the one before it.
 */
package it.cybenex.app.and.ui.registration;

import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.model.ControlUser;
import it.cybenex.app.and.model.DeviceSolo;
import it.cybenex.app.and.network.NetworkController;

import java.util.List;

class SoloLoadListener implements NetworkController.OnResultNetworkListener<List<DeviceSolo>> {
    final RegistrationAlternativeSmsActivity activity;
    final ControlUser user;

    SoloLoadListener(RegistrationAlternativeSmsActivity activity, ControlUser user) {
        this.activity = activity;
        this.user = user;
    }

    @Override
    public void onSuccess(List<DeviceSolo> result) {
        for(DeviceSolo s : result) {
            DeviceStore.get().addOrUpdate(this.activity, s);
        }

        NetworkController.get().getMyDorys(new DoryLoadListener(SoloLoadListener.this));
    }

    @Override
    public void onError() {
        // A failure at any step ends the chain with the same dialog dismissal and error message.
        this.activity.dialog.dismiss();
        this.activity.showNetworkError();
    }
}
