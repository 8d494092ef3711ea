/*
 * Click handler for the success message: any button moves the owning activity on to goToSavePin
 * with the callback's new PIN.
 */
package it.cybenex.app.and.ui.advanced;

import android.content.DialogInterface;

class SavePinDialogListener implements DialogInterface.OnClickListener {
    final PinResultCallback callback;
    SavePinDialogListener(PinResultCallback c) {
        this.callback = c;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.owner.goToSavePin(callback.newPin);
    }
}
