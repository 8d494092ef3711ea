/*
 * Shows one device user, received as the "extra_user" extra, and lets it be deleted. For admins
 * only the admin label and the delete button are used. For other users, the gates, validity dates,
 * weekdays and time slots are decoded from the user's masks and shown read-only. Deleting an admin
 * is handed to DeleteAdminActivity, whose result is passed back up. Other users are deleted
 * directly through DeviceManager, with a retry dialog on failure. In both cases success ends with
 * RESULT_OK and the user id under "user_deleted_result".
 */
package it.cybenex.app.and.ui.user;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import common.android.app.ui.helper.DialogHelper;
import common.android.app.ui.helper.UiThreadHelper;
import it.cybenex.app.and.ControlApp;
import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.model.ControlAction;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.model.DeviceUser;
import it.cybenex.app.and.model.TimeSlot;
import it.cybenex.app.and.network.NetworkController;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.DeviceActivity;
import it.cybenex.app.and.ui.widget.DaysSelector;

import java.util.List;

public class UserDetailsActivity extends DeviceActivity {

    protected Dialog progressDialog;
    /**
     * Cleared at the start of each direct deletion and set when the retry dialog appears, so one
     * attempt shows at most one retry dialog.
     */
    protected boolean communicationError;

    protected DeviceUser deviceUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_details);
        lockScreen();

        // The caller must supply this extra, since getName is used right after it for the title.
        deviceUser = (DeviceUser) getIntent().getSerializableExtra("extra_user");

        setTitle(deviceUser.getName());

        // Admins have no schedule to show, so the days selector, dates and times views are hidden.
        if (deviceUser.isAdmin()) {
            final TextView gatesTextView = (TextView) findViewById(R.id.gates_textview);
            final String gatesText = getString(R.string.userdetails_admin);
            gatesTextView.setText(gatesText);

            findViewById(R.id.days_selector).setVisibility(View.GONE);
            findViewById(R.id.dates_textview).setVisibility(View.GONE);
            findViewById(R.id.times_textview).setVisibility(View.GONE);

            final View deleteButton = findViewById(R.id.delete_button);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDeleteConfirm();
                }
            });

        } else {

            final DaysSelector daysSelector = (DaysSelector) findViewById(R.id.days_selector);
            // The selector only displays the day mask; editing is turned off.
            daysSelector.setEditable(false);

            //gates
            final byte actionMask = deviceUser.getActionsMask();

            String gatesList = "";

            for (ControlAction controlAction : getControlDevice().getActions()) {
                // Each action owns one bit chosen by its number; with a mask of 5 (binary 101),
                // actions 0 and 2 match, because 1 << 2 is 4 and 5 & 4 equals 4.
                int flag = 1 << controlAction.getNumber();

                if ((actionMask & flag) == flag)
                    gatesList += controlAction.getName() + ", ";
            }

            // Strip the trailing separator
            if (gatesList.length() >= 2)
                gatesList = gatesList.substring(0, gatesList.length() - 2);
            // With no matching actions the list stays empty and the format string receives an
            // empty text.
            final String gatesText = String.format(getString(R.string.userdetails_access), gatesList);
            final TextView gatesTextView = (TextView) findViewById(R.id.gates_textview);
            gatesTextView.setText(gatesText);

            //dates
            final String startDateString = ControlApp.getDateFormat().format(deviceUser.getStartDate().toDate());
            // The end date is derived from the start date plus the duration in hours, so a 48-hour
            // duration ends two days after the start.
            final String endDateString = ControlApp.getDateFormat().format(deviceUser.getStartDate().plusHours(deviceUser.getDurationHours()).toDate());
            final String datesText = String.format(getString(R.string.userdetails_dates), startDateString, endDateString);
            final TextView datesTextView = (TextView) findViewById(R.id.dates_textview);
            datesTextView.setText(datesText);

            //days
            daysSelector.setMask(deviceUser.getDayMask());

            //times
            List<TimeSlot> timeSlots = TimeSlot.fromMask(deviceUser.getTimeMask());

            String finalTimesText = "";

            // An empty slot list shows a fixed "no times" text instead of a blank view.
            if (timeSlots.isEmpty()) {
                final TextView timesTextView = (TextView) findViewById(R.id.times_textview);
                timesTextView.setText(R.string.time_slot_no_times);
            } else {
                // Each slot becomes one formatted start-end line ending in a newline, so the final
                // text keeps a trailing newline.
                for (TimeSlot timeSlot : timeSlots) {
                    final String startTimeString = ControlApp.getTimeFormat().format(timeSlot.getStartDate().toDate());
                    final String endTimeString = ControlApp.getTimeFormat().format(timeSlot.getEndDate().toDate());
                    final String t = String.format(getString(R.string.time_slot_times), startTimeString, endTimeString);
                    finalTimesText += t + "\n";
                }

                final TextView timesTextView = (TextView) findViewById(R.id.times_textview);
                timesTextView.setText(finalTimesText);
            }

            //delete
            final View deleteButton = findViewById(R.id.delete_button);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDeleteConfirm();
                }
            });
        }
    }

    /**
     * Only the positive button proceeds; the other button just closes the dialog with no further
     * action.
     */
    protected void showDeleteConfirm() {
        DialogHelper.showConfirmDialog(this, getString(R.string.userdetails_delete_message),
                getString(R.string.userdetails_delete_confirm),
                getString(R.string.userdetails_delete_undo),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == Dialog.BUTTON_POSITIVE) {
                            deleteUser();
                        }
                    }
                });
    }

    protected void deleteUser() {
        // Admin removal needs a PIN, so it goes through DeleteAdminActivity with request code
        // 1234; the trimmed user name is sent as the phone extra.
        if (deviceUser.isAdmin()) {
            final Intent intent = new Intent(this, DeleteAdminActivity.class);
            intent.putExtra("arg_user_id", deviceUser.getId());
            intent.putExtra(ARG_CONTROL_DEVICE, getControlDevice());
            intent.putExtra("arg_user_phone", deviceUser.getName().trim());
            startActivityForResult(intent, 1234);
        } else {

            communicationError = false;

            // The progress dialog is shown through UiThreadHelper, and the callbacks dismiss it
            // only if it has been assigned.
            UiThreadHelper.runOnUiThread(this, new Runnable() {
                @Override
                public void run() {
                    progressDialog = DialogHelper.showProgressDialog(UserDetailsActivity.this,
                            getString(R.string.userdetails_deleteting));
                }
            });

            DeviceManager.getInstance().deleteUser(this, getControlDevice(), deviceUser.getId(), new DeviceManager.ResultCallback<Boolean>() {
                @Override
                public void onError() {
                    if (progressDialog != null) progressDialog.dismiss();
                    onDeleteError();
                }

                @Override
                public void onSuccessDevice(ControlDevice controlDevice, Boolean aBoolean) {
                    if (progressDialog != null) progressDialog.dismiss();
                    if (aBoolean) {
                        // Reports the deletion with the device serial and the trimmed user name
                        // before returning the user id to the caller.
                        NetworkController.get().userDeleted(getControlDevice().getSerial(), deviceUser.getName().trim(), null);

                        Intent intent = new Intent();
                        intent.putExtra("user_deleted_result", deviceUser.getId());
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        // A false result is handled like a communication error, so the user is
                        // offered a retry.
                        onDeleteError();
                    }
                }

                @Override
                public void onNeedPairing() {
                    if (progressDialog != null) progressDialog.dismiss();
                    DeviceManager.getInstance().showPairingRequired(UserDetailsActivity.this, getControlDevice());
                }
            });

        }
    }

    /**
     * Disconnects every time but opens the retry dialog only if none has been shown in the current
     * attempt.
     */
    protected void onDeleteError() {
        DeviceManager.getInstance().disconnectDevice();

        if (!communicationError)
            showRetryDialog();
    }

    protected void showRetryDialog() {
        communicationError = true;
        DialogHelper.showConfirmDialog(this, getString(R.string.userdetails_communication_error),
                getString(R.string.userdetails_retry),
                getString(R.string.userdetails_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == Dialog.BUTTON_POSITIVE) {
                            // Retry calls deleteUser again, which for a non-admin clears
                            // communicationError first.
                            deleteUser();
                        } else {
                            finish();
                        }
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result from DeleteAdminActivity that carries the deletion extra is
        // propagated; any other outcome leaves this screen open.
        if (requestCode == 1234 && resultCode == RESULT_OK && data != null && data.hasExtra("user_deleted_result")) {
            //User deleted, propagate
            final Intent intent = new Intent();
            // Returns this screen's own user id rather than the value found in the returned data.
            intent.putExtra("user_deleted_result", deviceUser.getId());
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
