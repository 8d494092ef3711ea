/*
 * Advanced settings screen for a link device, covering rename, delete, user management, PIN
 * change, web admin, reboot, OTA, Nordic DFU and reading the Nordic version. Each device action
 * shows a progress dialog, calls DeviceManager with a result callback, and dismisses the dialog in
 * every callback branch. Successful device actions also disconnect from the device. Confirmations
 * for reboot and delete post their work to the shared handler, which also schedules name-save
 * retries and the post-reboot delay. Renaming writes to the device first, and only on success
 * updates the local store and the server copy.
 */
package it.cybenex.app.and.ui.advanced;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import common.android.app.ui.helper.DialogHelper;
import common.android.app.ui.helper.UiThreadHelper;
import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.db.ShareDeviceLinkStore;
import it.cybenex.app.and.helper.TopicSubscriber;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.network.NetworkController;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.DeviceActivity;
import it.cybenex.app.and.ui.LinkActivity;
import it.cybenex.app.and.ui.user.UsersListActivity;

public class DeviceLinkAdvancedDetailsActivity extends LinkActivity {
    /**
     * Created at the end of onCreate; the confirm dialogs, retrySetName, rebootDevice and
     * RetryNameClickListener all post to it, so none of them may run before onCreate completes.
     */
    protected Handler handler;
    
    protected void confirmReboot() {
        DialogHelper.showConfirmDialog(this, getString(R.string.devicelinkadvanceddetails_reboot_ask),
                getString(R.string.devicelinkadvanceddetails_reboot_ask_confirm),
                getString(R.string.devicelinkadvanceddetails_reboot_ask_undo), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button reboots, and the work is posted to the handler so it
                // starts after the dialog's click handling returns.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            rebootDevice();
                        }
                    });
                }
            }
        });
    }

    protected void openChangePin() {
        Intent i = new Intent(this, ChangePinActivity.class);
        // Each child screen receives the current device link under the shared control-device extra
        // key.
        i.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, getDeviceLink());
        startActivity(i);
    }

    protected void confirmDelete() {
        DialogHelper.showConfirmDialog(this, getString(R.string.devicelinkadvanceddetails_delete_ask),
                getString(R.string.devicelinkadvanceddetails_delete_ask_confirm),
                getString(R.string.devicelinkadvanceddetails_delete_ask_undo), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removePairedUser();
                                }
                            });
                        }
                    }
                });

    }

    protected void removePairedUser() {
        final Dialog dialog = DialogHelper.showProgressDialog(this, getString(R.string.devicelinkadvanceddetails_delete_loading));
        // The server call removes this phone's user, identified by the user ID in the link's
        // security data, from the device's paired users.
        NetworkController.get().removeLinkPairedUser(getDeviceLink().getSerial(),getDeviceLink().getSecurityData().getUserID(), new NetworkController.OnResultNetworkListener<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                dialog.dismiss();
                deleteDevice();

            }

            @Override
            public void onError() {
                dialog.dismiss();
                // Local deletion runs whether the server call succeeds or fails, so the device is
                // removed from this phone even when the request fails.
                deleteDevice();
            }
        });
    }

    protected void deleteDevice() {
        // Clears the device's security data on the server, unsubscribes from its topic, removes
        // share links for its serial and deletes it from the local store, then calls
        // sendCloseLinkAction; null listeners mean no result is waited for.
        NetworkController.get().deleteSecurityData(getDeviceLink().getSerial(), null);
        new TopicSubscriber().unsubscribeDevice(this, getDeviceLink().getSerial(), null);
        ShareDeviceLinkStore.get().removeShareDeviceLinkByDeviceSerial(getDeviceLink().getSerial());
        DeviceStore.get().remove(this, getDeviceLink());
        sendCloseLinkAction();
    }

    protected void openWebAdmin() {
        Intent i = new Intent(this, WebAdminActivity.class);
        i.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, getDeviceLink());
        startActivity(i);
    }

    protected void startNordicDfu() {
        final Dialog dialog = DialogHelper.showProgressDialog(this, getString(R.string.loading));

        // Only the progress dialog reacts to the outcome; pairing and error results are not
        // reported to the user.
        DeviceManager.getInstance().startLinkNordicDfu(this, getDeviceLink(), new DeviceManager.ResultCallback<Boolean>() {

            @Override
            public void onNeedPairing() {
                dialog.dismiss();
            }

            @Override
            public void onSuccessDevice(ControlDevice device, Boolean result) {
                dialog.dismiss();
                DeviceManager.getInstance().disconnectDevice();
            }

            @Override
            public void onError() {
                dialog.dismiss();
            }
        });
    }

    /**
     * Shows the integer returned by getLinkVersion, labelled as the Nordic version.
     */
    protected void showNordicVersion() {
        final Dialog dialog = DialogHelper.showProgressDialog(this, getString(R.string.loading));
        DeviceManager.getInstance().getLinkVersion(this, getDeviceLink(), new DeviceManager.ResultCallback<Integer>() {
            @Override
            public void onSuccessDevice(ControlDevice device, Integer result) {
                dialog.dismiss();
                DeviceManager.getInstance().disconnectDevice();
                DialogHelper.showMessage(DeviceLinkAdvancedDetailsActivity.this, "Nordic version: " + result, null);
            }

            @Override
            public void onNeedPairing() {
                dialog.dismiss();
            }

            @Override
            public void onError() {
                dialog.dismiss();
            }
        });

    }

    protected void retrySetName(final String name) {
        // mode counts automatic retries: while it is below 3 the save is repeated after 240 ms and
        // each retry raises it by one. For example, from 0 the first three failures retry silently
        // and the fourth asks the user; mode is not reset here.
        if (mode < 3)  {
            mode++;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    saveName(name);
                }
            }, 240);
        } else {
            // The retry listener keeps the name, so the user's retry saves the same text.
            DialogHelper.showConfirmDialog(this, getString(R.string.devicelinkadvanceddetails_set_name_error),
                    getString(R.string.devicelinkadvanceddetails_set_name_retry),
                    getString(R.string.devicelinkadvanceddetails_set_name_cancel), new RetryNameClickListener(this, name));
        }
    }

    protected void startOta() {
        final Dialog dialog = DialogHelper.showProgressDialog(this, getString(R.string.devicelinkadvanceddetails_ota_loading));
        DeviceManager.getInstance().startLinkOta(this, getDeviceLink(), new DeviceManager.ResultCallback<Boolean>() {
            @Override
            public void onNeedPairing() {
                dialog.dismiss();
                // When pairing is needed, showPairingRequired is given this screen's control
                // device.
                DeviceManager.getInstance().showPairingRequired(DeviceLinkAdvancedDetailsActivity.this, getControlDevice());
            }

            @Override
            public void onSuccessDevice(ControlDevice device, Boolean result) {
                dialog.dismiss();
                DeviceManager.getInstance().disconnectDevice();
            }

            @Override
            public void onError() {
                dialog.dismiss();
                DialogHelper.showMessage(DeviceLinkAdvancedDetailsActivity.this, getString(R.string.devicelinkadvanceddetails_reboot_error), null);
            }
        });
    }

    protected void rebootDevice() {
        final Dialog dialog = DialogHelper.showProgressDialog(this, getString(R.string.devicelinkadvanceddetails_reboot_loading));
        DeviceManager.getInstance().rebootLink(this, getDeviceLink(), new DeviceManager.ResultCallback<Boolean>() {
            @Override
            public void onNeedPairing() {
                dialog.dismiss();
                DeviceManager.getInstance().showPairingRequired(DeviceLinkAdvancedDetailsActivity.this, getControlDevice());
            }

            @Override
            public void onSuccessDevice(ControlDevice device, Boolean result) {
                DeviceManager.getInstance().disconnectDevice();
                // After a successful reboot command the progress dialog stays up for 15000 ms
                // (1000 * 15) and is dismissed only when the handler runs that delayed task.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                    }
                }, 1000 * 15);
            }

            @Override
            public void onError() {
                dialog.dismiss();
                DialogHelper.showMessage(DeviceLinkAdvancedDetailsActivity.this, getString(R.string.devicelinkadvanceddetails_reboot_error), null);
            }
        });
    }

    protected void saveName(final String name) {
        final Dialog dialog = DialogHelper.showProgressDialog(this, getString(R.string.loading));
        // The device is renamed first, and the local record and server copy follow only on
        // success.
        DeviceManager.getInstance().setDeviceName(this, getDeviceLink(), name, new DeviceManager.ResultCallback<Boolean>() {
            @Override
            public void onSuccessDevice(ControlDevice device, Boolean result) {
                // The in-memory name is set before addOrUpdate, so the stored record and the
                // server update both carry the new name. Disabling save afterwards matches the
                // watcher rule that an unchanged name cannot be saved.
                getDeviceLink().setName(name);
                DeviceStore.get().addOrUpdate(DeviceLinkAdvancedDetailsActivity.this, getDeviceLink());
                NetworkController.get().createUpdateDevice(getControlDevice(), null);
                setSaveEnabled(false);
                dialog.dismiss();
            }

            @Override
            public void onNeedPairing() {
                dialog.dismiss();
                DeviceManager.getInstance().showPairingRequired(DeviceLinkAdvancedDetailsActivity.this, getDeviceLink());
            }

            @Override
            public void onError() {
                dialog.dismiss();
                // Every device-side failure goes through retrySetName, which chooses between an
                // automatic retry and a prompt.
                retrySetName(name);
            }
        });
    }

    protected void setSaveEnabled(final boolean enabled) {
        // Runs through UiThreadHelper, so callers such as the saveName callback and the text
        // watcher can toggle the button from any thread.
        UiThreadHelper.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.save_button).setEnabled(enabled);
            }
        });

    }

    protected void openUsers() {
        Intent i = new Intent(this, UsersListActivity.class);
        i.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, getDeviceLink());
        startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getDeviceLink().getName());
        lockScreen();
        setContentView(R.layout.activity_device_link_advanced_details);
        // The keyboard stays hidden when the screen opens, even though it starts with an editable
        // name field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        final EditText nameEditText = findViewById(R.id.device_name_edittext);
        nameEditText.setText(getDeviceLink().getName());
        // Save starts disabled because the field holds the current name.
        findViewById(R.id.save_button).setEnabled(false);

        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String newName = s.toString();
                // Save is enabled only for a changed name of 4 to 19 characters; for example, a
                // 3-character or 20-character name leaves it disabled.
                setSaveEnabled(!newName.equals(getDeviceLink().getName()) && newName.length() > 3 && newName.length() < 20);
            }
        });

        findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String name = nameEditText.getText().toString();
                    // The click repeats the watcher checks: an unchanged name does nothing, and a
                    // length outside 4 to 19 shows an error instead of saving.
                    if (name.equals(getDeviceLink().getName())) {
                        return;
                    }

                    if (name.length() < 4 || name.length() > 19) {
                        DialogHelper.showMessage(DeviceLinkAdvancedDetailsActivity.this, getString(R.string.devicelinkadvanceddetails_wrong_name), null);
                        return;
                    }

                    // The keyboard is hidden before the progress dialog appears.
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
                    saveName(name);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete();
            }
        });

        findViewById(R.id.users_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUsers();
            }
        });

        findViewById(R.id.change_pin_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openChangePin();
            }
        });

        findViewById(R.id.webadmin_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWebAdmin();
            }
        });

        findViewById(R.id.restart_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmReboot();
            }
        });

        findViewById(R.id.ota_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startOta();
            }
        });

        // nordic
        findViewById(R.id.nordic_dfu_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startNordicDfu();
            }
        });
        findViewById(R.id.nordic_version_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNordicVersion();
            }
        });

        handler = new Handler();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The device is reloaded from the store by address on every resume, so a name changed
        // elsewhere appears in the title.
        setControlDevice(DeviceStore.get().getByAddress(getDeviceLink().getAddress()));
        setTitle(getDeviceLink().getName());
    }
}
