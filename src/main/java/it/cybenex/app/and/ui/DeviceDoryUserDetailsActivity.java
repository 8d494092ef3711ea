/*
 * Shows the share a user holds for a Dory device (validity dates, allowed days and time slots),
 * read once from the user token in the device's security data, and lets the user delete it.
 * Deletion goes through a confirm dialog, then asks NetworkController to reject the share.
 * Afterwards it clears the security data, removes the stored device and calls sendCloseDoryAction.
 */
package it.cybenex.app.and.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import common.android.app.ui.helper.DialogHelper;
import it.cybenex.app.and.ControlApp;
import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.model.ShareToken;
import it.cybenex.app.and.model.TimeSlot;
import it.cybenex.app.and.network.NetworkController;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.widget.DaysSelector;

public class DeviceDoryUserDetailsActivity extends DoryActivity {

    /**
     * Created in onCreate; used to run deleteShare outside the dialog's click callback.
     */
    protected Handler handler;
    /**
     * Read once in onCreate; its share id is what deleteShare sends to the server.
     */
    protected ShareToken shareToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getDeviceDory().getName());

        setupToolbar();

        setContentView(R.layout.activity_device_dory_user_details);

        // Replaces the held device with the stored one matched by serial before the token is read,
        // so the token comes from the stored copy.
        setControlDevice(DeviceStore.get().getBySerial(getDeviceDory().getSerial()));

        shareToken = getDeviceDory().getSecurityData().getUserToken();

        String startDate = ControlApp.getDateFormat().format(shareToken.getStartDate().toDate());
        // The end date is the start plus the duration in hours: a 09:00 start with 48 hours ends
        // two days later at 09:00.
        String endDate = ControlApp.getDateFormat().format(shareToken.getStartDate().plusHours(shareToken.getDurationHours()).toDate());

        String dates = String.format(getString(R.string.sharedetails_dates), startDate, endDate);
        TextView datesTextView = (TextView) findViewById(R.id.dates_textview);
        datesTextView.setText(dates);

        DaysSelector daysSelector = (DaysSelector) findViewById(R.id.days_selector);
        // The days are display-only: the selector is made non-editable and given the token's day
        // mask.
        daysSelector.setEditable(false);
        daysSelector.setMask(shareToken.getDayMask());

        String times = "";
        // Each slot decoded from the time mask adds one formatted start–end line ending in a
        // newline. If fromMask yields no slots, the text stays empty.
        for (TimeSlot timeSlot : TimeSlot.fromMask(shareToken.getTimeMaskBigInteger())) {
            String startTime = ControlApp.getTimeFormat().format(timeSlot.getStartDate().toDate());
            String endTime = ControlApp.getTimeFormat().format(timeSlot.getEndDate().toDate());
            times += String.format(getString(R.string.time_slot_times), startTime, endTime) + "\n";
        }

        TextView timesTextView = (TextView) findViewById(R.id.times_textview);
        timesTextView.setText(times);

        findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete();
            }
        });

        handler = new Handler();
    }

    /**
     * Only the positive button continues, by posting deleteShare through handler; the other button
     * leaves everything unchanged.
     */
    protected void confirmDelete() {
        DialogHelper.showConfirmDialog(this, getString(R.string.devicegateuserdetails_delete_ask),
                getString(R.string.devicegateuserdetails_delete_ask_confirm),
                getString(R.string.devicegateuserdetails_delete_ask_undo), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    deleteShare();
                                }
                            });
                        }
                    }
                });
    }

    protected void deleteShare() {
        // Both callbacks run the same steps in the same order: dismiss the progress dialog, delete
        // the security data for this serial, remove the device from DeviceStore, then call
        // sendCloseDoryAction.
        final Dialog dialog = DialogHelper.showProgressDialog(this, getString(R.string.devicegateuserdetails_delete_loading));
        // the local device is removed whether or not the server call succeeds
        NetworkController.get().rejectShare(shareToken.getIdShare(), new NetworkController.OnNetworkListener() {
            @Override
            public void onError() {
                dialog.dismiss();

                // With a null listener, this activity does not observe the result of this call.
                NetworkController.get().deleteSecurityData(getDeviceDory().getSerial(), null);

                DeviceStore.get().remove(DeviceDoryUserDetailsActivity.this, getDeviceDory());

                sendCloseDoryAction();
            }

            @Override
            public void onSuccess() {
                dialog.dismiss();

                NetworkController.get().deleteSecurityData(getDeviceDory().getSerial(), null);

                DeviceStore.get().remove(DeviceDoryUserDetailsActivity.this, getDeviceDory());

                sendCloseDoryAction();
            }
        });
    }

}
