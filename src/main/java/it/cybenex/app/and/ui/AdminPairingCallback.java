/*
 * Second step of pairing, run after the security data has been sent to the device. On success it
 * asks DeviceManager for a new user with 0 and forwards the same SecurityData to AdminIdCallback.
 * On error it dismisses the progress dialog and shows a message.
 */
package it.cybenex.app.and.ui;

import common.android.app.ui.helper.DialogHelper;
import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.model.SecurityData;

class AdminPairingCallback implements DeviceManager.ValueCallback<SecurityData> {

    final PairingCallback pairingCallback;

    AdminPairingCallback(PairingCallback pairingCallback) {
        this.pairingCallback = pairingCallback;
    }

    @Override
    public void onSuccess(SecurityData securityData) {
        // The SecurityData is forwarded rather than re-read, so AdminIdCallback can add the id to
        // it.
        DeviceManager.getInstance().requestNewUser(pairingCallback.activity, pairingCallback.device, 0, new AdminIdCallback(this,securityData));
    }

    @Override
    public void onError(){
        if (pairingCallback.activity.progressDialog != null) {
            pairingCallback.activity.progressDialog.dismiss();
        }

        DialogHelper.showMessage(pairingCallback.activity, "errore pairing",null);
    }

}
