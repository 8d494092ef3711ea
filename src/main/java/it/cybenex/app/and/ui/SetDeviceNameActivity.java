/*
 * Asks the user for a device name, sends it to the control device through DeviceManager, and on
 * success records the device with NetworkController and moves on to the setup screen that fits the
 * device's class. saveName checks the text, shows a progress dialog and starts the request.
 * Failures go to retryWithDelay, which schedules saveName again a few times before showRetryDialog
 * asks the user. errorShown and the inherited mode counter are shared by these three methods and
 * decide whether a failure retries silently or shows the dialog.
 */
package it.cybenex.app.and.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.model.DeviceDory;
import it.cybenex.app.and.model.DeviceSolo;
import it.cybenex.app.and.model.link.DeviceLink;
import it.cybenex.app.and.network.NetworkController;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.copy.HelpCopyActivity;
import it.cybenex.app.and.ui.link.SelectWifiActivity;
import common.android.app.ui.helper.DialogHelper;
import common.android.app.ui.helper.UiThreadHelper;

public class SetDeviceNameActivity extends DeviceActivity {

    /**
     * Set while the retry dialog is up, so further failures neither schedule saveName again nor
     * stack a second dialog. saveName clears it on every attempt.
     */
    protected boolean errorShown;
    protected Dialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_device_name);
        setTitle(getString(R.string.setdevicename_title));
        findViewById(R.id.set_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveName();
            }
        });
    }

    /**
     * Chooses the next setup step from the device's runtime class and passes the device along.
     * finish runs even when no class matches, so this screen always closes.
     */
    protected void openNextScreen() {

        if (getControlDevice() instanceof DeviceSolo)
        {
            Intent intent = new Intent(this, HelpCopyActivity.class);
            intent.putExtra(ARG_CONTROL_DEVICE, getControlDevice());
            startActivity(intent);
        }
        else  if (getControlDevice() instanceof DeviceDory)
        {
            Intent intent = new Intent(this, AddDoryActivity.class);
            intent.putExtra(ARG_CONTROL_DEVICE, getControlDevice());
            startActivity(intent);
        }
        else if (getControlDevice() instanceof DeviceLink)
        {
            Intent intent = new Intent(this, SelectWifiActivity.class);
            intent.putExtra(ARG_CONTROL_DEVICE, getControlDevice());
            intent.putExtra("arg_first_start", true);
            startActivity(intent);
        }
        finish();
    }

    protected void retryWithDelay()
    {
        // retry some times and then show a dialog
        DeviceManager.getInstance().disconnectDevice();
        // Each failure increments mode and retries after 240 ms until mode reaches 3; starting
        // from 0 that gives three silent retries before the dialog. mode is not reset here, so
        // once it is 3 every later failure goes straight to the dialog.
        if (mode < 3 && !errorShown)
        {
            mode++;
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    saveName();
                }
            }, 240);
        }
        else
        {
            if (!errorShown)
                showRetryDialog();
        }
    }

    protected void saveName()
    {
        errorShown = false;
        EditText nameEdittext = (EditText) findViewById(R.id.name_edittext);
        String name = nameEdittext.getText().toString();
        // Accepts 1 to 12 characters inclusive. An empty field or a 13-character name only shows a
        // message and sends nothing.
        if (name.length() < 1 || name.length() > 12)
        {
            DialogHelper.showMessage(this, getString(R.string.setdevicename_wrong_name), null);
            return;
        }

        // The progress dialog is kept in loadingDialog so that each callback branch can dismiss it
        // before moving on.
        UiThreadHelper.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                loadingDialog = DialogHelper.showProgressDialog(SetDeviceNameActivity.this, getString(R.string.setdevicename_loading));
            }
        });

        DeviceManager.getInstance().setDeviceName(this, getControlDevice(), name, new DeviceManager.ResultCallback<Boolean>() {
            @Override
            public void onSuccessDevice(ControlDevice device, Boolean result) {
                // The device is saved on the network side before the dialog closes and
                // openNextScreen finishes this activity.
                NetworkController.get().createUpdateDevice(getControlDevice(), null);

                if (loadingDialog != null)
                    loadingDialog.dismiss();

                openNextScreen();
            }

            @Override
            public void onError() {
                if (loadingDialog != null)
                    loadingDialog.dismiss();

                // The dialog is dismissed first because retryWithDelay may start another saveName,
                // which opens a new one.
                retryWithDelay();
            }

            @Override
            public void onNeedPairing() {
                if (loadingDialog != null)
                    loadingDialog.dismiss();

                // Pairing is handed to DeviceManager, and no retry follows.
                DeviceManager.getInstance().showPairingRequired(SetDeviceNameActivity.this, getControlDevice());
            }
        });
    }

    protected void showRetryDialog()
    {
        errorShown = true;
        DialogHelper.showConfirmDialog(this, getString(R.string.setdevicename_communication_error), getString(R.string.setdevicename_retry), getString(R.string.setdevicename_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Retry runs saveName again, which clears errorShown; any other button closes the
                // screen.
                if (which == DialogInterface.BUTTON_POSITIVE)
                    saveName();
                else
                    finish();
            }
        });
    }
}
