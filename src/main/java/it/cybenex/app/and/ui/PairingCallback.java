/*
 * First step of pairing, run with the result of exchangeSecurityKeys. On success it sends that
 * SecurityData back to the device and chains AdminPairingCallback. On error it dismisses the
 * progress dialog and shows a message.
 */
package it.cybenex.app.and.ui;

import common.android.app.ui.helper.DialogHelper;
import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.model.SecurityData;

class PairingCallback implements DeviceManager.ValueCallback<SecurityData> {
    /**
     * The later callbacks reach the activity and device through these two fields.
     */
    final UpgradeLiteActivity activity;
    final ControlDevice device;


    PairingCallback(UpgradeLiteActivity activity, ControlDevice device) {
        this.activity = activity;
        this.device = device;
    }

    @Override
    public void onSuccess(SecurityData securityData) {
        DeviceManager.getInstance().sendSecurityData(activity, device, securityData, new AdminPairingCallback(this));
    }

    @Override
    public void onError(){
        if (activity.progressDialog != null) {
            activity.progressDialog.dismiss();
        }

        DialogHelper.showMessage(activity, "errore pairing",null);
    }
}
