/*
 * Receives the topic subscription result for the installation made by the SMS activity: success
 * starts the device loads for the user, and failure closes the progress dialog and shows the
 * network error.
 */
package it.cybenex.app.and.ui.registration;

import it.cybenex.app.and.helper.TopicSubscriber;

class InstallationCallbackListener implements TopicSubscriber.TopicCallback {
    final InstallationListener installation;

    InstallationCallbackListener(InstallationListener installation) {
        this.installation = installation;
    }

    @Override
    public void onError() {
        installation.activity.dialog.dismiss();
        installation.activity.showNetworkError();
    }

    @Override
    public void onSuccess() {
        installation.activity.loadUserDevices(installation.user);
    }
}
