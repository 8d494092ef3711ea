package it.cybenex.app.and.ui.registration;

import it.cybenex.app.and.helper.TopicSubscriber;
import it.cybenex.app.and.model.ControlUser;
import it.cybenex.app.and.network.NetworkController;

/**
 * Called once the server stores the installation.
 */
class InstallationListener implements NetworkController.OnResultNetworkListener<Boolean> {

    final UserCreateListener parent;
    final ControlUser user;

    InstallationListener(UserCreateListener parent, ControlUser user) {
        this.parent = parent;
        this.user = user;
    }

    @Override
    public void onSuccess(Boolean result) {
        TopicSubscriber topicSubscriber = new TopicSubscriber();
        // The Boolean result is not checked, so any success moves on to topic subscription for the
        // user's uid.
        topicSubscriber.subscribeUser(parent.activity,user.getUid(),new InstallationSaveListener(this));
    }

    @Override
    public void onError() {
        parent.activity.progressDialog.dismiss();
        parent.activity.showNetworkError();
    }
}
