/*
 * Asks the network service for the PIN saved for this screen's device, identified by its serial,
 * when the recover button is pressed. A progress dialog covers the request, and each of the three
 * outcomes dismisses it. If no PIN is saved or the request fails, a message appears and the screen
 * stays open for another try. On success, the message's button closes the screen.
 */
package it.cybenex.app.and.ui.pairing;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.network.NetworkController;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.DeviceActivity;
import common.android.app.ui.helper.DialogHelper;

public class RecoverPinActivity extends DeviceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recover_pin);
        setTitle(R.string.recoverpin_title);

        lockScreen();

        // button actions
        findViewById(R.id.recover_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recoverPin();
            }
        });

    }


    /**
     * Reads the device passed through DeviceActivity's extra on each press; only its serial goes
     * into the request.
     */
    protected void recoverPin() {
        // get device
        ControlDevice device = getControlDevice();

        final Dialog dialog = DialogHelper.showProgressDialog(this, getString(R.string.recoverpin_loading));
        // The answer arrives only as one of three callbacks, and none of them carries a PIN value
        // back to this screen.
        NetworkController.get().getSavedPin(device.getSerial(), new NetworkController.OnNetworkRecoverPINListener() {
            @Override
            public void onPinNotSaved() {
                dialog.dismiss();
                DialogHelper.showMessage(RecoverPinActivity.this, getString(R.string.recoverpin_pin_not_saved), null);
            }

            @Override
            public void onError() {
                dialog.dismiss();
                DialogHelper.showMessage(RecoverPinActivity.this, getString(R.string.recoverpin_error), null);
            }

            @Override
            public void onSuccess() {
                dialog.dismiss();
                DialogHelper.showMessage(RecoverPinActivity.this, getString(R.string.recoverpin_success),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
            }
        });
    }
}
