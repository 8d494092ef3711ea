/*
 * Second step of the device sync after registration: stores each received Dory device locally,
 * then requests the user's links with a LinkSyncListener. On failure it closes the progress dialog
 * and shows the network error.
 */
package it.cybenex.app.and.ui.registration;

import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.model.DeviceDory;
import it.cybenex.app.and.network.NetworkController;

import java.util.List;

class DorySyncListener implements NetworkController.OnResultNetworkListener<List<DeviceDory>> {

    final SoloSyncListener parent;

    DorySyncListener(SoloSyncListener parent) {
        this.parent = parent;
    }

    @Override
    public void onSuccess(List<DeviceDory> result) {
        for (DeviceDory deviceDory : result) {
            DeviceStore.get().addOrUpdate(parent.activity,deviceDory);
        }

        // LinkSyncListener reads the activity and the user through this listener's parent.
        NetworkController.get().getMyLinks(new LinkSyncListener(this));
    }

    @Override
    public void onError() {
        parent.activity.progressDialog.dismiss();
        parent.activity.showNetworkError();
    }
}
