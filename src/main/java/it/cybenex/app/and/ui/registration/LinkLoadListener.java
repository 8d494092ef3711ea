/*
 * Last step of the device load chain: stores each device link, then closes the progress dialog and
 * routes the user onward, reaching the activity and user through the dory and solo listeners.
 */
package it.cybenex.app.and.ui.registration;

import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.model.link.DeviceLink;
import it.cybenex.app.and.network.NetworkController;

import java.util.List;

class LinkLoadListener implements NetworkController.OnResultNetworkListener<List<DeviceLink>> {
    final DoryLoadListener dory;

    LinkLoadListener(DoryLoadListener dory) {
        this.dory = dory;
    }

    @Override
    public void onSuccess(List<DeviceLink> result) {
        for(DeviceLink s : result) {
            DeviceStore.get().addOrUpdate(this.dory.solo.activity, s);
        }

        //we go to next step
        this.dory.solo.activity.dialog.dismiss();
        // goToNextScreen also finishes the activity after starting the next screen.
        this.dory.solo.activity.goToNextScreen(this.dory.solo.user);
    }

    @Override
    public void onError() {
        this.dory.solo.activity.dialog.dismiss();
        this.dory.solo.activity.showNetworkError();
    }
}
