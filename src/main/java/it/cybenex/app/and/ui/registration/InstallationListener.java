package it.cybenex.app.and.ui.registration;

import it.cybenex.app.and.helper.TopicSubscriber;
import it.cybenex.app.and.model.ControlUser;
import it.cybenex.app.and.network.NetworkController;

/**
 * Runs after the installation is saved. It subscribes the user to topics and then starts the
 * device loads. The Boolean is not inspected, so any success callback continues. Made either by
 * RegistrationAlternativeSmsActivity or by a UserCreateListener (parent).
 */
class InstallationListener implements NetworkController.OnResultNetworkListener<Boolean> {
    final RegistrationAlternativeSmsActivity activity;
    final UserCreateListener parent;
    final ControlUser user;

    InstallationListener(RegistrationAlternativeSmsActivity activity, ControlUser user) {
        this.activity = activity;
        this.parent = null;
        this.user = user;
    }

    InstallationListener(UserCreateListener parent, ControlUser user) {
        this.activity = null;
        this.parent = parent;
        this.user = user;
    }

    @Override
    public void onSuccess(Boolean success) {
        if (parent != null) {
            TopicSubscriber topicSubscriber = new TopicSubscriber();
            topicSubscriber.subscribeUser(parent.activity,user.getUid(),new InstallationSaveListener(this));
            return;
        }
        new TopicSubscriber().subscribeUser(this.activity, user.getUid(), new InstallationCallbackListener(InstallationListener.this));
    }

    @Override
    public void onError() {
        if (parent != null) {
            parent.activity.progressDialog.dismiss();
            parent.activity.showNetworkError();
            return;
        }
        // The dialog is dismissed before the error so the message is not left under a spinner.
        this.activity.dialog.dismiss();
        this.activity.showNetworkError();
    }
}
