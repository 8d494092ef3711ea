/*
 * Hosts the advanced settings screen for one gate device: renaming it, toggling daylight saving,
 * reading the device clock, setting the clock from network time, deleting the device, and opening
 * the PIN, users, upgrades and web-admin screens. onCreate fills the views from getDeviceSolo()
 * and wires each button to one of the protected methods, then creates the Handler that the delete
 * and retry paths post to. Name and daylight writes go through DeviceManager callbacks. On error
 * they return through retrySetName or retrySetDaylightSaving, which share retryCount, so failures
 * in one path count against the other until a success resets the counter to zero.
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

import common.android.util.log.Logger;
import common.android.app.ui.helper.DialogHelper;
import common.android.app.ui.helper.UiThreadHelper;

import it.cybenex.app.and.ControlApp;
import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.db.ShareDeviceLinkStore;
import it.cybenex.app.and.helper.NetworkTimeFetcher;
import it.cybenex.app.and.helper.TopicSubscriber;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.network.NetworkController;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.DeviceActivity;
import it.cybenex.app.and.ui.GateActivity;
import it.cybenex.app.and.ui.user.UsersListActivity;

import org.joda.time.DateTime;

public class DeviceGateAdvancedDetailsActivity extends GateActivity {

    protected static final String TAG = DeviceGateAdvancedDetailsActivity.class.getSimpleName();
    
    /**
     * Created at the end of onCreate. The delete confirmation, the 240 ms automatic retries and
     * the user-confirmed retries from RetrySetNameListener and RetrySetDaylightListener all post
     * their work here instead of running it inside the current dialog or callback.
     */
    protected Handler handler;
    /**
     * Counts consecutive automatic retries for the name and daylight paths together. It is set
     * back to 0 only in their success callbacks, so after three failures it stays at RETRY_TIMES
     * and any further failure goes straight to the confirm dialog.
     */
    protected int retryCount;
    
    /**
     * Asks before deleting. Only BUTTON_POSITIVE acts, and deleteDevice is posted to handler
     * rather than called inside the click callback.
     */
    protected void confirmDelete() {
        DialogHelper.showConfirmDialog(
                this,
                getString(R.string.devicegateadvanceddetails_delete_ask),
                getString(R.string.devicegateadvanceddetails_delete_ask_confirm),
                getString(R.string.devicegateadvanceddetails_delete_ask_undo),
                new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                handler.post(new Runnable() {
                                    
                                    @Override
                                    public void run() {
                                        deleteDevice();
                                    }
                                });
                                break;
                        }
                    }
                }
        );
    }
    
    /**
     * This screen, the web admin, upgrades and users screens all receive the device through the
     * DeviceActivity.ARG_CONTROL_DEVICE extra.
     */
    protected void openChangePin() {
        Intent intent = new Intent(this, ChangePinActivity.class);
        intent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, getDeviceSolo());
        startActivity(intent);
    }
    
    /**
     * Removes the device in a fixed order. The server delete and the topic unsubscribe are started
     * with null callbacks, so their outcome is not awaited. Then the share links for the serial
     * and the stored device are removed locally, and only after that is the close action sent.
     */
    protected void deleteDevice() {
        // delete on server
        NetworkController.get().deleteSecurityData(getDeviceSolo().getSerial(), null);
        // delete topics locally
        new TopicSubscriber().unsubscribeDevice(this, getDeviceSolo().getSerial(), null);
        ShareDeviceLinkStore.get().removeShareDeviceLinkByDeviceSerial(getDeviceSolo().getSerial());
        DeviceStore.get().remove(this, getDeviceSolo());
        // close activity
        sendCloseGateAction();
    }
    
    protected void openWebAdmin() {
        Intent intent = new Intent(this, WebAdminActivity.class);
        intent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, getDeviceSolo());
        startActivity(intent);
    }

    /**
     * Number of automatic retries before the user is asked. With 3, one failed write leads to at
     * most four attempts in a row, the first plus three retries 240 ms apart, before the confirm
     * dialog appears.
     */
    final int RETRY_TIMES = 3;
    /**
     * While retryCount is below RETRY_TIMES, increments it and schedules setDaylightSaving with
     * the same value after 240 ms. Otherwise it shows a retry/cancel dialog whose listener posts
     * one more attempt on confirm. Example: a retryCount of 2 becomes 3 and a retry is scheduled;
     * at 3 the dialog is shown instead.
     */
    protected void retrySetDaylightSaving(final boolean on) {
        if (retryCount<RETRY_TIMES) {
            retryCount++;
            // try again
            handler.postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    setDaylightSaving(on);
                }
            }, 240);
        }
        else {
            // show alert to retry later
            // retry when the user confirms
            DialogHelper.showConfirmDialog(this, 
                    getString(R.string.devicegateadvanceddetails_set_daylight_error), 
                    getString(R.string.devicegateadvanceddetails_set_daylight_retry), 
                    getString(R.string.devicegateadvanceddetails_set_daylight_cancel), 
                    new RetrySetDaylightListener(this,on));
        }
    }
    /**
     * Same scheme as retrySetDaylightSaving but for setDeviceName. The requested name is kept, so
     * each retry sends it unchanged.
     */
    protected void retrySetName(final String name) {
        if (retryCount<RETRY_TIMES) {
            retryCount++;
            // try again
            handler.postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    setDeviceName(name);
                }
            }, 240);
        }
        else {
            // show alert to retry later
            // retry when the user confirms
            DialogHelper.showConfirmDialog(this, 
                    getString(R.string.devicegateadvanceddetails_set_name_error), 
                    getString(R.string.devicegateadvanceddetails_set_name_retry), 
                    getString(R.string.devicegateadvanceddetails_set_name_cancel), 
                    new RetrySetNameListener(this,name));
        }
    }

    /**
     * Shows a progress dialog, asks DeviceManager for the device time, and dismisses the dialog in
     * every callback before showing either the formatted time or an error. A pairing need is
     * reported with the same error text as a plain failure.
     */
    protected void readDeviceDate() {
        final Dialog dialog = DialogHelper.showProgressDialog(this, getString(R.string.loading));
        DeviceManager.getInstance().getDeviceTime(this, getControlDevice(), new DeviceManager.ResultCallback<DateTime>() {

            @Override
            public void onNeedPairing() {
                dialog.dismiss();
                // show message de error
                DialogHelper.showMessage(DeviceGateAdvancedDetailsActivity.this,
                        getString(R.string.devicegateadvanceddetails_read_date_error), null);
            }

            @Override
            public void onSuccessDevice(ControlDevice device,DateTime response) {
                dialog.dismiss();
                // Converts the Joda DateTime with toDate() so it can be passed to the app-wide
                // ControlApp.getDateTimeFormat().
                String dateString = ControlApp.getDateTimeFormat().format(response.toDate());
                // show the date
                DialogHelper.showMessage(DeviceGateAdvancedDetailsActivity.this, dateString, null);
            }

            @Override
            public void onError() {
                dialog.dismiss();
                // show message de error
                DialogHelper.showMessage(DeviceGateAdvancedDetailsActivity.this,
                        getString(R.string.devicegateadvanceddetails_read_date_error), null);
            }
        });
    }

    /**
     * Sends the daylight flag to the device. The button's selected state changes only in
     * onSuccessDevice, so the UI follows the device and not the tap. On error it hands off to
     * retrySetDaylightSaving; on a pairing need it shows DeviceManager's pairing prompt and does
     * not retry.
     */
    protected void setDaylightSaving(final boolean on) {
        final Dialog dialog = DialogHelper.showProgressDialog(this, getString(R.string.loading));
        DeviceManager.getInstance().sendSoloFlag(this, getDeviceSolo(), on, new DeviceManager.ResultCallback<Boolean>() {

            @Override
            public void onNeedPairing() {
                dialog.dismiss();
                DeviceManager.getInstance().showPairingRequired(DeviceGateAdvancedDetailsActivity.this, getDeviceSolo());
            }

            @Override
            public void onSuccessDevice(ControlDevice device,Boolean response) {
                findViewById(R.id.daylight_saving_button).setSelected(on);
                // A success ends the failure streak, so later errors get the full three automatic
                // retries again.
                retryCount = 0;
                dialog.dismiss();
            }

            @Override
            public void onError() {
                dialog.dismiss();
                // retry
                retrySetDaylightSaving(on);
            }
        });
    }

    /**
     * Runs two chained asynchronous steps: it fetches network time, then pushes that time with
     * setDeviceTime. A failure at either step, or a pairing need, dismisses the progress dialog
     * and shows the same set-date error. Success only dismisses the dialog.
     */
    protected void setDateFromNtp() {
        final Dialog dialog = DialogHelper.showProgressDialog(this, getString(R.string.loading));
        // fetch time from NTP server and send to device
        NetworkTimeFetcher.fetchNetworkTime(new NetworkTimeFetcher.TimeCallback() {
            
            @Override
            public void onTimeReceived(DateTime time) {
                Logger.debug(TAG,"Date from NTP server: " + time.toString());
                DeviceManager.getInstance().setDeviceTime(DeviceGateAdvancedDetailsActivity.this, getControlDevice(), time, new DeviceManager.ResultCallback<Boolean>() {

                    @Override
                    public void onNeedPairing() {
                        dialog.dismiss();
                        // show message de error
                        DialogHelper.showMessage(DeviceGateAdvancedDetailsActivity.this,
                                getString(R.string.devicegateadvanceddetails_set_date_error), null);
                    }

                    @Override
                    public void onSuccessDevice(ControlDevice device,Boolean response) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onError() {
                        dialog.dismiss();
                        // show message de error
                        DialogHelper.showMessage(DeviceGateAdvancedDetailsActivity.this,
                                getString(R.string.devicegateadvanceddetails_set_date_error), null);
                    }
                });
            }
            
            @Override
            public void onError() {
                dialog.dismiss();
                // show message de error
                DialogHelper.showMessage(DeviceGateAdvancedDetailsActivity.this,
                        getString(R.string.devicegateadvanceddetails_set_date_error), null);
            }
        });
    }

    /**
     * Writes the name to the device first. Only on success is the name copied into the model,
     * saved in DeviceStore and sent to the app server, so a device-side failure leaves the local
     * and server names unchanged. Errors go to retrySetName; a pairing need goes to the pairing
     * prompt without retrying.
     */
    protected void setDeviceName(final String name) {
        final Dialog dialog = DialogHelper.showProgressDialog(this, getString(R.string.loading));
        DeviceManager.getInstance().setDeviceName(this, getDeviceSolo(), name, new DeviceManager.ResultCallback<Boolean>() {

            @Override
            public void onNeedPairing() {
                dialog.dismiss();
                DeviceManager.getInstance().showPairingRequired(DeviceGateAdvancedDetailsActivity.this, getDeviceSolo());
            }

            @Override
            public void onSuccessDevice(ControlDevice device,Boolean response) {
                // update name
                getDeviceSolo().setName(name);
                DeviceStore.get().addOrUpdate(DeviceGateAdvancedDetailsActivity.this, getDeviceSolo());

                // send to app server
                NetworkController.get().createUpdateDevice(getControlDevice(), null);
                // disable save button
                setSaveButtonEnabled(false);
                // Resets the shared counter after a successful rename, which also restores the
                // automatic retries for the daylight path.
                retryCount = 0;
                
                dialog.dismiss();
            }

            @Override
            public void onError() {
                dialog.dismiss();
                // retry
                retrySetName(name);
            }
        });
    }

    /**
     * Goes through UiThreadHelper.runOnUiThread so it can be called both from the TextWatcher and
     * from DeviceManager callbacks.
     */
    protected void setSaveButtonEnabled(final boolean enabled) {
        UiThreadHelper.runOnUiThread(this, new Runnable() {
            
            @Override
            public void run() {
                findViewById(R.id.save_button).setEnabled(enabled);
            }
        });
    }
    
    protected void openUpgrades() {
        Intent intent = new Intent(this, DeviceGateUpgradeActivity.class);
        intent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, getDeviceSolo());
        startActivity(intent);
    }

    protected void openUsers() {
        Intent intent = new Intent(this, UsersListActivity.class);
        intent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, getDeviceSolo());
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getDeviceSolo().getName());
        setupToolbar();
        setContentView(R.layout.activity_device_gate_advanced_details);
        // Keeps the soft keyboard hidden on entry even though the name field can take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        final EditText nameEditText = (EditText) findViewById(R.id.device_name_edittext);
        nameEditText.setText(getDeviceSolo().getName());
        // disable save button
        findViewById(R.id.save_button).setEnabled(false);
        // daylight saving
        if (getDeviceSolo().getSystemInfo()!=null) {
            // The daylight button is set up and wired only when system info is present. Otherwise
            // it keeps its layout defaults and has no click handler.
            final View daylightButton = findViewById(R.id.daylight_saving_button);
            daylightButton.setSelected(getDeviceSolo().getSystemInfo().isDaylightSavingEnabled());
            daylightButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Requests the opposite of the current selection. The selection itself flips
                    // only after the device confirms.
                    setDaylightSaving(!daylightButton.isSelected());
                }
            });
        }
        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                // Re-evaluated on every edit. Saving is enabled only for a changed name of 4 to 19
                // characters: "Gate" (4) qualifies, while "abc" (3) and any 20-character name do
                // not.
                setSaveButtonEnabled(!text.equals(getDeviceSolo().getName())
                        && text.length() > 3 && text.length() < 20);
            }
        });
        findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                try {
                    String name = nameEditText.getText().toString();
                    // if name is not changed, return
                    if (name.equals(getDeviceSolo().getName())) return;
                    // Repeats the TextWatcher's rules at click time. An unchanged name returns
                    // silently, a name of 4 to 19 characters hides the keyboard and is sent, and
                    // any other length gets the wrong-name message.
                    if (name.length()>3 && name.length()<20) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
                        setDeviceName(name);   
                    }
                    else {
                        DialogHelper.showMessage(DeviceGateAdvancedDetailsActivity.this, getString(R.string.devicegateadvanceddetails_wrong_name), null);
                    }
                }
                catch (Exception e) {
                    // Any exception from reading or sending the name is only printed, and the
                    // screen stays as it was.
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
        findViewById(R.id.upgrades_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openUpgrades();
            }
        });
        findViewById(R.id.webadmin_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openWebAdmin();
            }
        });
        findViewById(R.id.read_date_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                readDeviceDate();
            }
        });
        findViewById(R.id.set_date_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setDateFromNtp();
            }
        });
        
        // Created last. Every use of it comes from a click or callback that can only start after
        // onCreate has returned.
        handler = new Handler();
    }

    /**
     * Reloads the device from DeviceStore by address on every resume, so changes stored while
     * another screen was on top are picked up for the title. The name edit text is not refreshed
     * here.
     */
    @Override protected void onResume() {
        super.onResume();
        // refresh device from store
        setControlDevice(DeviceStore.get().getByAddress(getDeviceSolo().getAddress()));
        // set title
        setTitle(getDeviceSolo().getName());
    }

}
