/*
 * Handles the server reply to creating or updating the user. It stores the returned user as the
 * current one, then registers this device as an installation of that user with an
 * InstallationListener, which receives this listener and the user. On failure it closes the
 * progress dialog and shows the network error.
 */
package it.cybenex.app.and.ui.registration;

import android.util.Log;

import it.cybenex.app.and.db.ControlUserStore;
import it.cybenex.app.and.helper.UuidProvider;
import it.cybenex.app.and.model.ControlUser;
import it.cybenex.app.and.model.ControlUserInstallation;
import it.cybenex.app.and.network.NetworkController;

class UserCreateListener implements NetworkController.OnResultNetworkListener<ControlUser> {

    final RegistrationSmsActivity activity;

    UserCreateListener(RegistrationSmsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(ControlUser result) {
        Log.d(RegistrationSmsActivity.TAG,"user: " + result);

        ControlUserStore.get().setUser(result);
        ControlUserInstallation installation = new ControlUserInstallation();
        installation.setDeviceType("Mobile");
        installation.setDeviceUid(UuidProvider.getUuid(activity));
        // Links the installation to the uid of the user returned by the server.
        installation.setUserUid(result.getUid());
        NetworkController.get().createUpdateUserInstallation(installation,new InstallationListener(this,result));
    }

    @Override
    public void onError() {
        activity.progressDialog.dismiss();
        activity.showNetworkError();
    }
}
