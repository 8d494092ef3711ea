/*
 * Shows one purchased gate upgrade passed in the launching intent and applies it to the gate. The
 * upgrade type picks the description, icon and message. Its state picks either a blue icon with a
 * not-yet-used text, or a grey icon with the date it was used. Tapping next on a new upgrade first
 * claims it over the network through useUpgrade2, which then calls upgradeDevice; a used upgrade
 * goes straight to upgradeDevice. upgradeDevice sends the encrypted token to the device and, on
 * success, waits before reopening the gate loading screen; the handler carries that delay and is
 * cleared in onDestroy.
 */
package it.cybenex.app.and.ui.advanced;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import common.android.app.ui.helper.DialogHelper;
import it.cybenex.app.and.ControlApp;
import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.helper.SecurityHelper;
import it.cybenex.app.and.model.UpgradeData;
import it.cybenex.app.and.network.NetworkController;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.DeviceActivity;
import it.cybenex.app.and.ui.GateActivity;
import it.cybenex.app.and.ui.LoadDeviceGateActivity;

public class DeviceGateUpgradeDetailsActivity extends GateActivity {
    /**
     * Intent extra key under which callers put the Serializable UpgradeData; onCreate reads it
     * back with getSerializableExtra.
     */
    public static String upgradeDataExtra = "arg_upgrade_data";
    /**
     * Upgrade being shown: it starts as the intent's copy and is replaced by the server's result
     * in useUpgrade2.
     */
    protected UpgradeData upgradeData;
    /**
     * Created at the end of onCreate and used only for the delayed success dialog in
     * upgradeDevice.
     */
    protected Handler handler;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.devicegateupgradedetails_title);
        lockScreen();
        setContentView(R.layout.activity_device_gate_upgrade_details);

        // details
        upgradeData = (UpgradeData)getIntent().getSerializableExtra(upgradeDataExtra);
        // Only the two known types set the details text and icon, and any other type leaves the
        // layout's defaults; the count from getNumAdd fills the format placeholder.
        if (upgradeData.getType() == UpgradeData.Type.AddUsers) {
            ((TextView)findViewById(R.id.upgrade_details_textview)).setText(String.format(getString(R.string.devicegateupgrade_type_add_users), upgradeData.getNumAdd()));
            if (upgradeData.getState() == UpgradeData.State.New) {
                ((ImageView)findViewById(R.id.type_imageview)).setImageResource(R.drawable.add_user_blue);
            } else {
                ((ImageView)findViewById(R.id.type_imageview)).setImageResource(R.drawable.add_user_grey);
            }
        } else if (upgradeData.getType() == UpgradeData.Type.AddActions) {
            ((TextView)findViewById(R.id.upgrade_details_textview)).setText(String.format(getString(R.string.devicegateupgrade_type_add_actions), upgradeData.getNumAdd()));
            if (upgradeData.getState() == UpgradeData.State.New) {
                ((ImageView)findViewById(R.id.type_imageview)).setImageResource(R.drawable.add_actions_blue);
            } else {
                ((ImageView)findViewById(R.id.type_imageview)).setImageResource(R.drawable.add_actions_grey);
            }
        }
        if (upgradeData.getState() == UpgradeData.State.New) {
            ((TextView)findViewById(R.id.used_textview)).setText(R.string.devicegateupgradedetails_details_new);
        } else {
            // A used upgrade shows when it was used, formatted with the app-wide date format.
            String text = String.format(getString(R.string.devicegateupgradedetails_details_used), ControlApp.getDateFormat().format(upgradeData.getDate().toDate()));
            ((TextView)findViewById(R.id.used_textview)).setText(text);
        }

        if (upgradeData.getType() == UpgradeData.Type.AddUsers) {
            ((TextView)findViewById(R.id.msg_textview)).setText(R.string.devicegateupgradedetails_message_add_users);
        } else if (upgradeData.getType() == UpgradeData.Type.AddActions) {
            ((TextView)findViewById(R.id.msg_textview)).setText(R.string.devicegateupgradedetails_message_add_actions);
        }

        findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choice reads the field at tap time, so it follows any replacement made by
                // useUpgrade2 on an earlier tap.
                if (upgradeData.getState() == UpgradeData.State.New) {
                    useUpgrade2(upgradeData);
                } else {
                    upgradeDevice(upgradeData);
                }
            }
        });

        handler = new Handler();
    }

    @Override
    protected void onDestroy() {
        if (handler != null) {
            // Dropping all pending callbacks keeps the delayed success dialog and its activity
            // start from running after this screen is destroyed.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    protected void upgradeDevice(final UpgradeData upgradeData) {
        final Dialog dialog = DialogHelper.showProgressDialog(this, getString(R.string.devicegateupgradedetails_upgrading_device));

        // The upgrade token is encrypted with the session key from the control device's security
        // data before it is sent for verification.
        byte[] token = SecurityHelper.getInstance().encryptToken(upgradeData.getUpgradeToken(), getControlDevice().getSecurityData().getSessionKey());
        DeviceManager.getInstance().verifyToken(this, this.getControlDevice(), token, new DeviceManager.TokenCallback<Boolean>() {
            @Override
            public void onNeedPairing() {
                dialog.dismiss();
                DialogHelper.showMessage(DeviceGateUpgradeDetailsActivity.this, getString(R.string.devicegateupgradedetails_upgrade_error), null);
            }

            @Override
            public void onTokenUsed() {
                // A token the device reports as already used gets its own invalid-upgrade message
                // rather than the generic error.
                dialog.dismiss();
                DialogHelper.showMessage(DeviceGateUpgradeDetailsActivity.this, getString(R.string.devicegateupgradedetails_upgrade_invalid), null);
            }

            @Override
            public void onSuccess(Boolean result) {
                // The progress dialog stays up through the disconnect and the following 8000 ms
                // (1000 * 8) wait, and only then is the success message shown.
                DeviceManager.getInstance().disconnectDevice();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        DialogHelper.showMessage(DeviceGateUpgradeDetailsActivity.this, getString(R.string.devicegateupgradedetails_upgrade_success), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming the success message reopens the gate loading screen
                                // for the same device with ext_from_upgrade set to true, and
                                // finishes this screen.
                                Intent intent = new Intent(DeviceGateUpgradeDetailsActivity.this, LoadDeviceGateActivity.class);
                                intent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, getControlDevice());
                                intent.putExtra("ext_from_upgrade", true);
                                startActivity(intent);
                                finish();
                            }
                        });

                    }
                }, 1000 * 8);
            }

            @Override
            public void onError() {
                dialog.dismiss();
                DialogHelper.showMessage(DeviceGateUpgradeDetailsActivity.this, getString(R.string.devicegateupgradedetails_upgrade_error), null);
            }
        });
    }

    protected void useUpgrade2(final UpgradeData upgradeData) {
        final Dialog dialog = DialogHelper.showProgressDialog(this, getString(R.string.devicegateupgradedetails_use_upgrade_loading));
        NetworkController.get().useUpgrade(upgradeData.getId(), new NetworkController.OnResultNetworkListener<UpgradeData>() {
            @Override
            public void onSuccess(UpgradeData result) {
                dialog.dismiss();
                // Keeping the returned upgrade means a later tap sees the server's state instead
                // of the intent's copy, and the same object is the one applied to the device.
                DeviceGateUpgradeDetailsActivity.this.upgradeData = result;
                upgradeDevice(result);
            }

            @Override
            public void onError() {
                dialog.dismiss();
                // On a network failure the device is never contacted.
                DialogHelper.showMessage(DeviceGateUpgradeDetailsActivity.this, getString(R.string.devicegateupgradedetails_network_error), null);
            }
        });
    }
}
