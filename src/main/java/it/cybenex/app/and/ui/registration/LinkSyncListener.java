/*
 * Final step of the device sync: stores each received link locally, then closes the progress
 * dialog and opens the next screen for the registered user. On failure it closes the dialog and
 * shows the network error.
 */
package it.cybenex.app.and.ui.registration;

import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.model.link.DeviceLink;
import it.cybenex.app.and.network.NetworkController;

import java.util.List;

class LinkSyncListener implements NetworkController.OnResultNetworkListener<List<DeviceLink>> {

    final DorySyncListener parent;

    LinkSyncListener(DorySyncListener parent) {
        this.parent = parent;
    }

    @Override
    public void onSuccess(List<DeviceLink> result) {
        for (DeviceLink deviceLink : result) {
            DeviceStore.get().addOrUpdate(parent.parent.activity,deviceLink);
        }

        // On the success path the dialog is closed only here, after every sync step has finished.
        parent.parent.activity.progressDialog.dismiss();
        parent.parent.activity.openNextScreen(parent.parent.user);
    }

    @Override
    public void onError() {
        parent.parent.activity.progressDialog.dismiss();
        parent.parent.activity.showNetworkError();
    }
}
