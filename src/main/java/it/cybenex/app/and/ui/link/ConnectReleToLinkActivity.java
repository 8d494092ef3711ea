/*
 * Shows a screen whose button asks DeviceManager to connect a relay board to the device link, with
 * a progress dialog open while the request runs. Success opens ReleNameActivity, a pairing request
 * hands off to the pairing prompt, and an error disconnects and offers retry or cancel. The
 * pending flag, when true, blocks back navigation, and errorShown keeps a second error dialog from
 * stacking over one already visible.
 */
package it.cybenex.app.and.ui.link;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import common.android.app.ui.helper.DialogHelper;
import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.DeviceActivity;
import it.cybenex.app.and.ui.LinkActivity;

public class ConnectReleToLinkActivity extends LinkActivity {

    /**
     * While true, onBackPressed returns without calling super, so the back key does nothing.
     */
    protected boolean pending;
    /**
     * True from showCommunicationError until the user taps a dialog button; onPairFailed checks it
     * so only one error dialog is up at a time.
     */
    protected boolean errorShown;

    @Override
    public void onBackPressed() {
        if (pending) return;

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_rele_to_link);
        setTitle(getControlDevice().getName());
        lockScreen();

        findViewById(R.id.connect_rele_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pairDevice();
            }
        });
    }

    protected void pairDevice()
    {
        // The callback captures this dialog, and each of the three outcomes dismisses it before
        // doing anything else.
        final Dialog dialog = DialogHelper.showProgressDialog(this, getString(R.string.connectreletolink_loading));

        DeviceManager.getInstance().connectRelayBoard(this, getDeviceLink(), new DeviceManager.ResultCallback<Boolean>(){

            @Override
            public void onNeedPairing() {
                dialog.dismiss();
                DeviceManager.getInstance().showPairingRequired(ConnectReleToLinkActivity.this, getDeviceLink());
            }

            @Override
            public void onSuccessDevice(ControlDevice cd, Boolean result) {
                dialog.dismiss();
                openReleName();
            }

            @Override
            public void onError() {
                dialog.dismiss();
                onPairFailed();
            }
        });
    }

    protected void onPairFailed()
    {
        // The disconnect runs on every failure, even when the error dialog is already up and
        // nothing new is shown.
        DeviceManager.getInstance().disconnectDevice();

        if (errorShown) return;

        showCommunicationError();
    }

    protected void openReleName()
    {
        Intent intent = new Intent(this, ReleNameActivity.class);
        // ReleNameActivity receives the result of getDeviceLink() under ARG_CONTROL_DEVICE.
        intent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, getDeviceLink());
        startActivity(intent);
    }

    protected void showCommunicationError()
    {
        errorShown = true;

        DialogHelper.showConfirmDialog(this, getString(R.string.connectreletolink_communication_error), getString(R.string.connectreletolink_retry),
                getString(R.string.connectreletolink_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The flag is cleared before branching, so a retry that fails again can show a
                // fresh dialog; any button other than the positive one closes the screen.
                errorShown = false;
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    pairDevice();
                } else finish();
            }
        });
    }
}
