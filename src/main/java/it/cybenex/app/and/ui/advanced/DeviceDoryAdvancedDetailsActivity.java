/*
 * Advanced settings screen for a Dory device: rename it, toggle daylight saving, smart opening,
 * auto unlocking and auto opening, read the device clock or set it from network time, open
 * calibration, users or PIN change, and delete it. onCreate fills the widgets from the device's
 * system info and wires each button to a method that shows a progress dialog, calls DeviceManager
 * asynchronously and dismisses the dialog in every callback. Failed writes retry through a shared
 * mode counter: a few silent retries 240 ms apart, then a confirmation dialog. The handler created
 * in onCreate carries those delayed retries and the confirmed delete. onResume reloads the device
 * from DeviceStore by its address.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import common.android.util.log.Logger;
import common.android.app.ui.helper.DialogHelper;
import common.android.app.ui.helper.UiThreadHelper;

import it.cybenex.app.and.ControlApp;
import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.helper.NetworkTimeFetcher;
import it.cybenex.app.and.helper.TopicSubscriber;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.model.DorySystemInfo;
import it.cybenex.app.and.network.NetworkController;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.DeviceActivity;
import it.cybenex.app.and.ui.DoryActivity;
import it.cybenex.app.and.ui.user.UsersListActivity;

import org.joda.time.DateTime;

public class DeviceDoryAdvancedDetailsActivity extends DoryActivity
{
    protected static final String          logTag      = DeviceDoryAdvancedDetailsActivity.class.getSimpleName();

    /**
     * Created at the end of onCreate and used to post deletes and retries. Protected members are
     * visible within the package, so RetryDaylightListener and RetryNameListener read it directly
     * to post their runnables.
     */
    protected Handler handler;

    /**
     * Asks before deleting, and only the positive button acts. It posts deleteDevice to the
     * handler, so the removal runs as its own message after the click callback returns. Any other
     * button leaves the device untouched.
     */
    protected void confirmDelete()
    {
        DialogHelper.showConfirmDialog(this, getString(R.string.devicegateadvanceddetails_delete_ask), getString(R.string.devicegateadvanceddetails_delete_ask_confirm), getString(R.string.devicegateadvanceddetails_delete_ask_undo), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            deleteDevice();
                        }
                    });
                }
            }
        });
    }

    /**
     * Starts calibration with the device under DeviceActivity.ARG_CONTROL_DEVICE. openChangePin
     * and openUsers pass the device under the same key.
     */
    protected void openCalibration()
    {
        Intent intent = new Intent(this, DeviceDoryCalibrationActivity.class);
        intent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, getDeviceDory());

        startActivity(intent);
    }

    protected void openChangePin()
    {
        Intent intent = new Intent(this, ChangePinActivity.class);
        intent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, getDeviceDory());

        startActivity(intent);
    }

    /**
     * Works in this order: server security data, then the push topic subscription, then the local
     * DeviceStore entry, then the close action. The serial is read from getDeviceDory() before the
     * store removal. Null is passed as each callback, so no result from the network calls is
     * checked.
     */
    protected void deleteDevice()
    {
        NetworkController.get().deleteSecurityData(getDeviceDory().getSerial(), null);
        new TopicSubscriber().unsubscribeDevice(this, getDeviceDory().getSerial(), null);
        DeviceStore.get().remove(this, getDeviceDory());

        sendCloseDoryAction();
    }

    /**
     * Starting with mode at 0, three failures each raise it (1, 2, 3) and re-send the same value
     * 240 ms later. The fourth failure finds mode at 3 and shows the retry dialog. Its
     * RetryDaylightListener re-sends once per confirmation without changing mode. mode is shared
     * with the name and setDoryConfig retries, so failures there use up the same silent retries.
     */
    protected void retrySetDaylightSaving(boolean status)
    {
        // Retry silently a few times before asking the user
        if (mode < 3)
        {
            mode++;
            final boolean finalStatus = status;

            handler.postDelayed(new Runnable()
            {
                public void run()
                {
                    setDaylightSaving(finalStatus);
                }
            }, 240);
        }
        else
        {
            DialogHelper.showConfirmDialog(this, getString(R.string.devicegateadvanceddetails_set_daylight_error), getString(R.string.devicegateadvanceddetails_set_daylight_retry), getString(R.string.devicegateadvanceddetails_set_daylight_cancel), new RetryDaylightListener(this, status));
        }
    }

    /**
     * Uses the same counting and the same shared mode counter as retrySetDaylightSaving. It
     * re-sends the name through setDeviceName and falls back to the name-specific dialog handled
     * by RetryNameListener.
     */
    protected void retrySetName(String name)
    {
        if (mode < 3)
        {
            mode++;
            final String finalName = name;

            handler.postDelayed(new Runnable()
            {
                public void run()
                {
                    setDeviceName(finalName);
                }
            }, 240);
        }
        else
        {
            DialogHelper.showConfirmDialog(this, getString(R.string.devicegateadvanceddetails_set_name_error), getString(R.string.devicegateadvanceddetails_set_name_retry), getString(R.string.devicegateadvanceddetails_set_name_cancel), new RetryNameListener(this, name));
        }
    }

    /**
     * Retries a configuration change silently up to the shared limit, 240 ms after the failure,
     * then asks the user, as the daylight-saving retry does.
     */
    private void retrySetting(final Runnable retry)
    {
        if (mode < 3)
        {
            mode++;
            handler.postDelayed(retry, 240);
        }
        else
        {
            // The dialog pairs the generic error text with the daylight retry and cancel labels.
            // Confirming posts the same Runnable again, and the retried setter re-reads system
            // info, so each retry rebuilds the full request from current values.
            DialogHelper.showConfirmDialog(this, getString(R.string.control_device_error_generic), getString(R.string.devicegateadvanceddetails_set_daylight_retry), getString(R.string.devicegateadvanceddetails_set_daylight_cancel), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    if (which == DialogInterface.BUTTON_POSITIVE)
                    {
                        handler.post(retry);
                    }
                }
            });
        }
    }

    /**
     * Reads the device clock and shows the result as one message, formatted with ControlApp's date
     * format. Pairing-needed and error both show the same read error, not the pairing prompt that
     * the setters use.
     */
    protected void readDate()
    {
        final Dialog dialog = DialogHelper.showProgressDialog(this, getString(R.string.loading));

        DeviceManager.getInstance().getDeviceTime(this, getControlDevice(), new DeviceManager.ResultCallback<DateTime>()
        {
            public void onNeedPairing()
            {
                dialog.dismiss();

                DialogHelper.showMessage(DeviceDoryAdvancedDetailsActivity.this, getString(R.string.devicegateadvanceddetails_read_date_error), null);
            }

            public void onSuccessDevice(ControlDevice controlDevice, DateTime result)
            {
                dialog.dismiss();
                String dateString = ControlApp.getDateFormat().format(result.toDate());

                DialogHelper.showMessage(DeviceDoryAdvancedDetailsActivity.this, dateString, null);
            }

            public void onError()
            {
                dialog.dismiss();

                DialogHelper.showMessage(DeviceDoryAdvancedDetailsActivity.this, getString(R.string.devicegateadvanceddetails_read_date_error), null);
            }
        });
    }

    /**
     * setDoryConfig takes the whole configuration, so every value except the auto-opening flag
     * (the last setting argument) is copied from the current system info. The button that calls
     * this is wired only when system info exists.
     */
    protected void setAutoOpening(final boolean enabled)
    {
        final Dialog dialog = DialogHelper.showProgressDialog(this, getString(R.string.loading));

        DorySystemInfo systemInfo = getDeviceDory().getSystemInfo();

        DeviceManager.getInstance().setDoryConfig(this, getDeviceDory(), systemInfo.isLeftMounted(), systemInfo.isSmartOpeningEnabled(), systemInfo.getSmartOpeningTime(), systemInfo.isAutoUnlockingEnabled(), systemInfo.getAutoUnlockingTime(), enabled, new DeviceManager.ResultCallback<Boolean>()
        {
            public void onNeedPairing()
            {
                dialog.dismiss();
                DeviceManager.getInstance().showPairingRequired(DeviceDoryAdvancedDetailsActivity.this, getDeviceDory());
            }

            // The toggle is flipped only after the device accepts the write, so a failed or
            // abandoned write leaves the old selection showing.
            public void onSuccessDevice(ControlDevice controlDevice, Boolean result)
            {
                findViewById(R.id.auto_opening_button).setSelected(enabled);
                dialog.dismiss();
            }

            // The progress dialog is dismissed before retrySetting because each retry shows its
            // own progress dialog.
            public void onError()
            {
                dialog.dismiss();
                retrySetting(new Runnable()
                {
                    public void run()
                    {
                        setAutoOpening(enabled);
                    }
                });
            }
        });
    }

    /**
     * Sends the new auto-unlocking flag and time in the fourth and fifth argument places. Left
     * mounting, smart opening and auto opening are kept from system info. The click handler has
     * already limited time to 5..60.
     */
    protected void setAutoUnlocking(final boolean enabled, final int time)
    {
        final Dialog dialog = DialogHelper.showProgressDialog(this, getString(R.string.loading));

        DorySystemInfo systemInfo = getDeviceDory().getSystemInfo();

        DeviceManager.getInstance().setDoryConfig(this, getDeviceDory(), systemInfo.isLeftMounted(), systemInfo.isSmartOpeningEnabled(), systemInfo.getSmartOpeningTime(), enabled, time, systemInfo.isAutoOpeningEnabled(), new DeviceManager.ResultCallback<Boolean>()
        {
            public void onNeedPairing()
            {
                dialog.dismiss();
                DeviceManager.getInstance().showPairingRequired(DeviceDoryAdvancedDetailsActivity.this, getDeviceDory());
            }

            public void onSuccessDevice(ControlDevice controlDevice, Boolean result)
            {
                findViewById(R.id.auto_unlocking_button).setSelected(enabled);
                dialog.dismiss();
            }

            public void onError()
            {
                dialog.dismiss();
                retrySetting(new Runnable()
                {
                    public void run()
                    {
                        setAutoUnlocking(enabled, time);
                    }
                });
            }
        });
    }

    /**
     * Uses setDoryOption, which takes only the daylight flag, instead of the full setDoryConfig.
     * Failures go to retrySetDaylightSaving, whose final dialog keeps the requested value in a
     * RetryDaylightListener.
     */
    protected void setDaylightSaving(final boolean enabled)
    {
        final Dialog dialog = DialogHelper.showProgressDialog(this, getString(R.string.loading));

        DeviceManager.getInstance().setDoryOption(this, getDeviceDory(), enabled, new DeviceManager.ResultCallback<Boolean>()
        {
            public void onNeedPairing()
            {
                dialog.dismiss();
                DeviceManager.getInstance().showPairingRequired(DeviceDoryAdvancedDetailsActivity.this, getDeviceDory());
            }

            public void onSuccessDevice(ControlDevice controlDevice, Boolean result)
            {
                findViewById(R.id.daylight_saving_button).setSelected(enabled);
                dialog.dismiss();
            }

            public void onError()
            {
                dialog.dismiss();
                retrySetDaylightSaving(enabled);
            }
        });
    }

    /**
     * Runs in two asynchronous stages: fetch network time, then write it with setDeviceTime.
     * Pairing-needed, or a failure at either stage, dismisses the single progress dialog and shows
     * the same set-date error. Success just closes the dialog.
     */
    protected void setDateFromNtp()
    {
        Dialog dialog = DialogHelper.showProgressDialog(this, getString(R.string.loading));

        NetworkTimeFetcher.fetchNetworkTime(new NetworkTimeFetcher.TimeCallback()
        {
            public void onTimeReceived(DateTime dateTime)
            {
                Logger.debug(logTag, "Date from NTP server: " + dateTime.toString());
                DeviceManager.getInstance().setDeviceTime(DeviceDoryAdvancedDetailsActivity.this, getControlDevice(), dateTime, new DeviceManager.ResultCallback<Boolean>()
                {
                    public void onNeedPairing()
                    {
                        dialog.dismiss();

                        DialogHelper.showMessage(DeviceDoryAdvancedDetailsActivity.this, getString(R.string.devicegateadvanceddetails_set_date_error), null);
                    }

                    public void onSuccessDevice(ControlDevice controlDevice, Boolean result)
                    {
                        dialog.dismiss();
                    }

                    public void onError()
                    {
                        dialog.dismiss();

                        DialogHelper.showMessage(DeviceDoryAdvancedDetailsActivity.this, getString(R.string.devicegateadvanceddetails_set_date_error), null);
                    }
                });
            }

            public void onError()
            {
                dialog.dismiss();

                DialogHelper.showMessage(DeviceDoryAdvancedDetailsActivity.this, getString(R.string.devicegateadvanceddetails_set_date_error), null);
            }
        });
    }

    /**
     * Sends the new name to the device first. The local and server copies change only on success;
     * errors go through retrySetName with the same name.
     */
    protected void setDeviceName(final String name)
    {
        final Dialog dialog = DialogHelper.showProgressDialog(this, getString(R.string.loading));

        DeviceManager.getInstance().setDeviceName(this, getDeviceDory(), name, new DeviceManager.ResultCallback<Boolean>()
        {
            public void onNeedPairing()
            {
                dialog.dismiss();
                DeviceManager.getInstance().showPairingRequired(DeviceDoryAdvancedDetailsActivity.this, getDeviceDory());
            }

            public void onSuccessDevice(ControlDevice controlDevice, Boolean result)
            {
                // Updates in this order: the model, then DeviceStore, then the server record via
                // createUpdateDevice, whose result is not awaited. The screen title keeps the old
                // name until onResume reloads the device.
                getDeviceDory().setName(name);
                DeviceStore.get().addOrUpdate(DeviceDoryAdvancedDetailsActivity.this, getDeviceDory());
                NetworkController.get().createUpdateDevice(getControlDevice(), null);
                // The stored name now equals the field text, so Save is turned off, matching what
                // the text watcher would decide.
                setSaveEnabled(false);

                dialog.dismiss();
            }

            public void onError()
            {
                dialog.dismiss();
                retrySetName(name);
            }
        });
    }

    /**
     * The layout must be set before any findViewById. The handler is created last, which works
     * because confirmations and retries are only posted from clicks that arrive after onCreate
     * returns.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(getDeviceDory().getName());

        lockScreen();
        setContentView(R.layout.activity_device_dory_advanced_details);
        getWindow().setSoftInputMode(3);

        final EditText nameEdit = this.<EditText>findViewById(R.id.device_name_edittext);
        nameEdit.setText(getDeviceDory().getName());

        // Save starts disabled because the field starts out equal to the stored name.
        findViewById(R.id.save_button).setEnabled(false);

        // Without system info, the daylight, auto-unlocking, smart-opening and auto-opening
        // buttons get no listeners. The setDoryConfig paths, which read system info fields, are
        // then never started from them.
        if (getDeviceDory().getSystemInfo() != null)
        {
            final View daylightSavingButton = findViewById(R.id.daylight_saving_button);
            daylightSavingButton.setSelected(getDeviceDory().getSystemInfo().isDaylightSavingEnabled());
            daylightSavingButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // Requests the opposite of the current selection. The selection itself changes
                    // only in the success callback.
                    setDaylightSaving(!daylightSavingButton.isSelected());
                }
            });

            final View autoUnlockingButton = findViewById(R.id.auto_unlocking_button);
            final EditText autoUnlockingTimeEdit = this.<EditText>findViewById(R.id.auto_unlocking_time_edittext);
            autoUnlockingTimeEdit.setText(Integer.toString(getDeviceDory().getSystemInfo().getAutoUnlockingTime()));
            autoUnlockingButton.setSelected(getDeviceDory().getSystemInfo().isAutoUnlockingEnabled());
            autoUnlockingButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    try
                    {
                        // Empty or non-numeric text throws NumberFormatException, which is caught
                        // below and shows the same message as an out-of-range value.
                        int time = Integer.parseInt(autoUnlockingTimeEdit.getText().toString());

                        // The accepted range is 5 to 60 inclusive: 5 and 60 pass, while 4 and 61
                        // show the invalid-time message. The flag direction and the time are sent
                        // together in one request.
                        if (time >= 5 && time <= 60)
                        {
                            setAutoUnlocking(!autoUnlockingButton.isSelected(), time);
                        }
                        else
                        {
                            DialogHelper.showMessage(DeviceDoryAdvancedDetailsActivity.this, getString(R.string.devicedoryadvanceddetails_auto_unlocking_time_invalid), null);
                        }
                    }
                    catch (Exception e)
                    {
                        DialogHelper.showMessage(DeviceDoryAdvancedDetailsActivity.this, getString(R.string.devicedoryadvanceddetails_auto_unlocking_time_invalid), null);
                    }
                }
            });

            final View smartOpeningButton = findViewById(R.id.smart_opening_button);
            final EditText smartOpeningTimeEdit = this.<EditText>findViewById(R.id.smart_opening_time_edittext);
            smartOpeningTimeEdit.setText(Integer.toString(getDeviceDory().getSystemInfo().getSmartOpeningTime()));
            smartOpeningButton.setSelected(getDeviceDory().getSystemInfo().isSmartOpeningEnabled());
            smartOpeningButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    try
                    {
                        int time = Integer.parseInt(smartOpeningTimeEdit.getText().toString());

                        // Uses the same 5..60 check and parse-failure handling as auto unlocking,
                        // with the smart-opening message.
                        if (time >= 5 && time <= 60)
                        {
                            setSmartOpening(!smartOpeningButton.isSelected(), time);
                        }
                        else
                        {
                            DialogHelper.showMessage(DeviceDoryAdvancedDetailsActivity.this, getString(R.string.devicedoryadvanceddetails_smart_opening_time_invalid), null);
                        }
                    }
                    catch (Exception e)
                    {
                        DialogHelper.showMessage(DeviceDoryAdvancedDetailsActivity.this, getString(R.string.devicedoryadvanceddetails_smart_opening_time_invalid), null);
                    }
                }
            });

            View autoOpeningButton = findViewById(R.id.auto_opening_button);
            autoOpeningButton.setSelected(getDeviceDory().getSystemInfo().isAutoOpeningEnabled());
            autoOpeningButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // Auto opening has no time field; only the flag is flipped.
                    setAutoOpening(!autoOpeningButton.isSelected());
                }
            });
        }

        nameEdit.addTextChangedListener(new TextWatcher()
        {
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            public void afterTextChanged(Editable s)
            {
                String name = s.toString();

                // Save is enabled only for a changed name of 4 to 19 characters. For example,
                // renaming "Front" to "Gar" (3) keeps it off, "Garage" (6) turns it on, and typing
                // "Front" again turns it off.
                setSaveEnabled(!name.equals(getDeviceDory().getName()) && name.length() > 3 && name.length() < 20);
            }
        });

        findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                try
                {
                    String name = nameEdit.getText().toString();

                    // Checked again here although Save is normally disabled for an unchanged name;
                    // in that case the click returns silently.
                    if(name.equals(getDeviceDory().getName()))
                        return;

                    // Applies the same 4..19 length rule as the watcher. The keyboard is hidden
                    // before setDeviceName shows its progress dialog.
                    if(name.length() > 3 && name.length() < 20)
                    {
                        InputMethodManager imm = (InputMethodManager) DeviceDoryAdvancedDetailsActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);

                        setDeviceName(name);
                    }
                    else
                    {
                        DialogHelper.showMessage(DeviceDoryAdvancedDetailsActivity.this, getString(R.string.devicegateadvanceddetails_wrong_name), null);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                confirmDelete();
            }
        });

        findViewById(R.id.calibrate_button).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                openCalibration();
            }
        });

        findViewById(R.id.users_button).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                openUsers();
            }
        });

        findViewById(R.id.change_pin_button).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                openChangePin();
            }
        });

        findViewById(R.id.read_date_button).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                readDate();
            }
        });

        findViewById(R.id.set_date_button).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                setDateFromNtp();
            }
        });

        handler = new Handler();
    }

    protected void onResume()
    {
        super.onResume();
        // Reloads the device from DeviceStore by its address, so changes stored while another
        // screen was on top are picked up. The title is then refreshed from the reloaded name.
        setControlDevice(DeviceStore.get().getByAddress(getDeviceDory().getAddress()));
        setTitle(getDeviceDory().getName());
    }

    /**
     * Goes through UiThreadHelper.runOnUiThread because it is called both from the text watcher
     * and from setDeviceName's device callback.
     */
    protected void setSaveEnabled(boolean enable)
    {
        final boolean finalEnable = enable;

        UiThreadHelper.runOnUiThread(this, new Runnable()
        {
            public void run()
            {
                findViewById(R.id.save_button).setEnabled(finalEnable);
            }
        });
    }

    /**
     * Sends the smart-opening flag and time in the second and third argument places. Left
     * mounting, auto unlocking and auto opening are kept from system info. Success flips
     * smart_opening_button; errors go through retrySetting with the same flag and time.
     */
    protected void setSmartOpening(final boolean enabled, final int time)
    {
        final Dialog dialog = DialogHelper.showProgressDialog(this, getString(R.string.loading));

        DorySystemInfo systemInfo = getDeviceDory().getSystemInfo();

        DeviceManager.getInstance().setDoryConfig(this, getDeviceDory(), systemInfo.isLeftMounted(), enabled, time, systemInfo.isAutoUnlockingEnabled(), systemInfo.getAutoUnlockingTime(), systemInfo.isAutoOpeningEnabled(), new DeviceManager.ResultCallback<Boolean>()
        {
            public void onNeedPairing()
            {
                dialog.dismiss();
                DeviceManager.getInstance().showPairingRequired(DeviceDoryAdvancedDetailsActivity.this, getDeviceDory());
            }

            public void onSuccessDevice(ControlDevice controlDevice, Boolean result)
            {
                findViewById(R.id.smart_opening_button).setSelected(enabled);
                dialog.dismiss();
            }

            public void onError()
            {
                dialog.dismiss();
                retrySetting(new Runnable()
                {
                    public void run()
                    {
                        setSmartOpening(enabled, time);
                    }
                });
            }
        });
    }

    /**
     * Opens the user list for this device, passed under the same ARG_CONTROL_DEVICE key used for
     * calibration and PIN change.
     */
    protected void openUsers()
    {
        Intent intent = new Intent(this, UsersListActivity.class);
        intent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, getDeviceDory());

        startActivity(intent);
    }
}
