/*
 * Handles the outcome of setMasterPin for ConfirmChangePinActivity, and each outcome first
 * dismisses the owner's progress dialog. A true result shows a success message whose button leads,
 * through SavePinDialogListener, to goToSavePin with the new PIN. A false result or an error both
 * go to handleSubmitFailure with the stored pair. A pairing requirement is passed to
 * DeviceManager.showPairingRequired.
 */
package it.cybenex.app.and.ui.advanced;

import common.android.util.log.Logger;
import common.android.app.ui.helper.DialogHelper;

import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.open.R;

class PinResultCallback implements DeviceManager.ResultCallback<Boolean> {
    final ConfirmChangePinActivity owner;
    final int newPin;
    final int controlPin;

    PinResultCallback(ConfirmChangePinActivity a, int newPin, int controlPin) {
        this.owner = a;
        this.newPin = newPin;
        this.controlPin = controlPin;
    }

    @Override
    public void onNeedPairing() {
        // show pairing required dialog
        owner.progressDialog.dismiss();
        DeviceManager.getInstance().showPairingRequired(owner, owner.getControlDevice());
    }

    @Override
    public void onSuccessDevice(ControlDevice device, Boolean b) {
        owner.progressDialog.dismiss();
        if (b) {
            // show success, then open SavePinActivity
            Logger.debug(ConfirmChangePinActivity.logTag, "pin set");
            DialogHelper.showMessage(owner,
                    owner.getString(R.string.confirmchangepin_success),
                    new SavePinDialogListener(this));
        }
        else {
            // A false result is treated exactly like onError, triggering a disconnect and the
            // retry offer.
            owner.handleSubmitFailure(controlPin, newPin);
        }
    }

    @Override
    public void onError() {
        owner.progressDialog.dismiss();
        owner.handleSubmitFailure(controlPin, newPin);
    }
}
