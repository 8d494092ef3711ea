/*
 * The chosen day, hour and minute are held in three fields. They start at the current local time,
 * change through the date and time pickers, and are redrawn by updateDisplayedDateTime after each
 * change. The set button runs sendDateToDevice, which merges the three values into one DateTime
 * and hands it to the device manager. Success continues through goToDeviceGate, a pairing request
 * shows the pairing prompt, and any other error disconnects and offers a retry. The
 * communicationFailed flag keeps a second error dialog from opening while one is up.
 */
package it.cybenex.app.and.ui.pairing;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import it.cybenex.app.and.ControlApp;
import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.model.DeviceDory;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.LoadDeviceDoryActivity;
import it.cybenex.app.and.ui.LoadDeviceGateActivity;
import it.cybenex.app.and.ui.DeviceActivity;
import it.cybenex.app.and.ui.GateActivity;
import common.android.app.ui.helper.DialogHelper;
import common.android.app.ui.helper.UiThreadHelper;

import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateTime;

/**
 * Lets the user pick a date and time by hand and writes them to the device, then continues to the
 * device's loader (a Dory's or a gate's) or back to the caller.
 */
public class SetDeviceDateManualActivity extends GateActivity {

    /**
     * Only the calendar day of this value is used when sending. Its time of day is replaced by
     * selectedHour and selectedMinute.
     */
    protected Date selectedDate;
    protected int selectedHour;
    protected int selectedMinute;

    /**
     * When true, a successful write only closes this screen instead of opening a loader.
     */
    protected boolean fromMain;

    protected boolean communicationFailed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_device_date_manual);
        setTitle(getString(R.string.setdevicedatemanual_title));

        lockScreen();

        getIntent().getBooleanExtra("ext_from_sett", false);
        fromMain = getIntent().getBooleanExtra("ext_from_main", false);

        findViewById(R.id.date_textview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickDate();
            }
        });

        findViewById(R.id.time_textview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickTime();
            }
        });

        findViewById(R.id.set_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendDateToDevice();
            }
        });

        selectedDate = Calendar.getInstance().getTime();
        selectedHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        selectedMinute = Calendar.getInstance().get(Calendar.MINUTE);

        updateDisplayedDateTime();
    }

    protected void goToDeviceGate() {
        if(fromMain) {
            finish();
            return;
        }
        // A DeviceDory goes to the Dory loader and every other device type goes to the gate
        // loader. Both are told through the true flag that they were reached from settings.
        Intent gateIntent = new Intent(this, getControlDevice() instanceof DeviceDory ? LoadDeviceDoryActivity.class : LoadDeviceGateActivity.class);
        gateIntent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, getControlDevice());
        gateIntent.putExtra("ext_from_sett", true);
        startActivity(gateIntent);
        finish();
    }

    protected void checkDeviceTimeout() {
        DeviceManager.getInstance().disconnectDevice();
        // The flag is set while the error dialog is open and cleared only by its retry button, so
        // repeated failures cannot stack dialogs.
        if(!communicationFailed) {
            showCommunicationError();
        }
    }

    protected void showCommunicationError() {
        communicationFailed = true;
        DialogHelper.showConfirmDialog(this, getString(R.string.setdevicedate_communication_error), getString(R.string.setdevicedate_retry), getString(R.string.setdevicedate_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(which == DialogInterface.BUTTON_POSITIVE) {
                            // Cleared before resending so that a new failure can open the dialog
                            // again.
                            communicationFailed = false;
                            sendDateToDevice();
                        } else {
                            finish();
                        }
                    }
                });

    }


    protected void sendDateToDevice() {
        // Each attempt opens its own progress dialog and keeps it in a local variable, so every
        // callback dismisses the dialog its own attempt opened.
        final Dialog loadingDialog = DialogHelper.showProgressDialog(this, getString(R.string.setdevicedatemanual_loading));
        // For example, a selected date of any day and time, with hour 9 and minute 5, becomes that
        // day at 09:05:00.000 in the default time zone.
        DeviceManager.getInstance().setDeviceTime(this, getControlDevice(), new DateTime(selectedDate).withTime(selectedHour, selectedMinute, 0, 0), new DeviceManager.ResultCallback<Boolean>() {
            @Override
            public void onSuccessDevice(ControlDevice device, Boolean result) {
                loadingDialog.dismiss();
                goToDeviceGate();
            }

            @Override
            public void onNeedPairing() {
                loadingDialog.dismiss();
                DeviceManager.getInstance().showPairingRequired(SetDeviceDateManualActivity.this, getControlDevice());
            }

            @Override
            public void onError() {
                loadingDialog.dismiss();
                checkDeviceTimeout();
            }
        });
    }

    protected void pickDate() {
        DialogHelper.showDatePicker(this, selectedDate, new DialogHelper.DateSelectListener() {
            @Override
            public void onDateSelected(Date date) {
                selectedDate = date;
                updateDisplayedDateTime();
            }
        });
    }

    protected void pickTime() {
        showTimePicker(SetDeviceDateManualActivity.this, new TimeCallback() {
            @Override
            public void onTimeSelected(int hourOfDay, int minute) {
                selectedHour = hourOfDay;
                selectedMinute = minute;
                updateDisplayedDateTime();
            }
        }, selectedHour, selectedMinute);
    }

    protected void updateDisplayedDateTime() {
        UiThreadHelper.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                // Hour and minute are joined without padding, so 9 and 5 are shown as "9:5".
                String formatted = ControlApp.getDateFormat().format(selectedDate);
                ((TextView) findViewById(R.id.date_textview)).setText(formatted);
                ((TextView) findViewById(R.id.time_textview)).setText(selectedHour + ":" + selectedMinute);
            }
        });
    }

    /**
     * Builds a 24-hour picker preset to the given hour and minute and shows it on the UI thread.
     * The chosen values reach the callback only when the user sets them.
     */
    public void showTimePicker(Activity activity, final TimeCallback timeCallback, int actHour, int actMinute) {
        TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                timeCallback.onTimeSelected(hourOfDay, minute);
            }
        };
        final TimePickerDialog timePickerDialog = new TimePickerDialog(activity, listener, actHour, actMinute, true);
        UiThreadHelper.runOnUiThread(activity, new Runnable() {
            @Override
            public void run() {
                timePickerDialog.show();
            }
        });
    }

    /**
     * Receives the hour of day, from 0 to 23, and the minute chosen in showTimePicker.
     */
    public interface TimeCallback {
        void onTimeSelected(int hourOfDay, int minute);
    }
}
