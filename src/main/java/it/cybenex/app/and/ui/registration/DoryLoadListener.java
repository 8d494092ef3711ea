/*
 * Second step of the device load chain: stores each received dory device, then requests the user's
 * links with a LinkLoadListener that reaches the activity through this listener's solo field.
 */
package it.cybenex.app.and.ui.registration;

import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.model.DeviceDory;
import it.cybenex.app.and.network.NetworkController;

import java.util.List;

class DoryLoadListener implements NetworkController.OnResultNetworkListener<List<DeviceDory>> {
    final SoloLoadListener solo;

    DoryLoadListener(SoloLoadListener solo) {
        this.solo = solo;
    }

    @Override
    public void onSuccess(List<DeviceDory> result) {
        for(DeviceDory s : result) {
            DeviceStore.get().addOrUpdate(this.solo.activity, s);
        }

        NetworkController.get().getMyLinks(new LinkLoadListener(DoryLoadListener.this));
    }

    @Override
    public void onError() {
        // On failure the chain stops here and links are never requested.
        this.solo.activity.dialog.dismiss();
        this.solo.activity.showNetworkError();
    }
}
