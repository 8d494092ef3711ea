/*
 * Final step of admin pairing, run with the user id returned by requestNewUser. On success it
 * writes the id, a last CC of 0 and the Admin user type into the SecurityData carried from the
 * previous step, then attaches that data to the device, stores the device and makes it the current
 * device. The activity and device are reached through AdminPairingCallback and then
 * PairingCallback. Every outcome dismisses the activity's progress dialog, if there is one, and
 * ends with a message.
 */
package it.cybenex.app.and.ui;

import android.util.Log;

import common.android.app.ui.helper.DialogHelper;
import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.model.SecurityData;

class AdminIdCallback  implements DeviceManager.UserIdCallback<Integer> {
    /**
     * Previous link in the chain; the activity and device are reached through its pairingCallback.
     */
    final AdminPairingCallback adminPairingCallback;
    final SecurityData securityData;

    AdminIdCallback(AdminPairingCallback adminPairingCallback, SecurityData securityData) {
        this.adminPairingCallback = adminPairingCallback;
        this.securityData = securityData;
    }

    @Override
    public void onNoMoreUsers() {
        // Reached when the device gives no further user id; pairing ends here with an error
        // message.
        if (adminPairingCallback.pairingCallback.activity.progressDialog != null) {
            adminPairingCallback.pairingCallback.activity.progressDialog.dismiss();
        }

        DialogHelper.showMessage(adminPairingCallback.pairingCallback.activity, "errore pairing admin no more user",null);
    }

    @Override
    public void onSuccess(Integer id){
        Log.d(UpgradeLiteActivity.TAG,"admin id: "+id);
        // Stored on the activity because deleteUser later sends this id to the device.
        adminPairingCallback.pairingCallback.activity.adminId = id;
        securityData.setUserID(id);
        securityData.setLastCC(0L);
        securityData.setUserType(SecurityData.UserType.Admin);
        // The security data is attached before the device is saved, so the stored copy carries the
        // admin id and type.
        adminPairingCallback.pairingCallback.device.setSecurityData(securityData);
        DeviceStore.get().addOrUpdate(adminPairingCallback.pairingCallback.activity, adminPairingCallback.pairingCallback.device);

        DeviceManager.getInstance().setCurrentDevice(adminPairingCallback.pairingCallback.device);

        if (adminPairingCallback.pairingCallback.activity.progressDialog != null) {
            adminPairingCallback.pairingCallback.activity.progressDialog.dismiss();
        }

        DialogHelper.showMessage(adminPairingCallback.pairingCallback.activity, "pairing ok",null);

    }

    @Override
    public void onError(){
        if (adminPairingCallback.pairingCallback.activity.progressDialog != null) {
            adminPairingCallback.pairingCallback.activity.progressDialog.dismiss();
        }

        DialogHelper.showMessage(adminPairingCallback.pairingCallback.activity, "errore pairing admin",null);
    }
}
