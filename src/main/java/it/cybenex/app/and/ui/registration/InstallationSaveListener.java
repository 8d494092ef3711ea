/*
 * Handles the result of the topic subscription. On success it records in preferences that the
 * installation was created and starts the device sync for the user held by its parent; on failure
 * it closes the progress dialog and shows the network error.
 */
package it.cybenex.app.and.ui.registration;

import it.cybenex.app.and.db.PrefStore;
import it.cybenex.app.and.helper.TopicSubscriber;

class InstallationSaveListener implements TopicSubscriber.TopicCallback {

    final InstallationListener parent;

    InstallationSaveListener(InstallationListener parent) {
        this.parent = parent;
    }

    @Override
    public void onError() {
        parent.parent.activity.progressDialog.dismiss();
        parent.parent.activity.showNetworkError();
    }

    @Override
    public void onSuccess() {
        PrefStore prefStore = new PrefStore(parent.parent.activity);
        prefStore.setInstallationCreated(true);

        parent.parent.activity.loadSolos(parent.user);
    }
}
