/*
 * Shows a guest's view of a gate shared with them: the cloned actions, the share token's validity
 * period, its allowed weekdays and time slots, and a button to give the share up. onCreate reloads
 * the device by serial, reads the user token from its security data and fills read-only views.
 * Deleting runs in three steps. confirmDeleteShare asks the user and then posts
 * rejectShareAndRemoveGate to the handler. That method sends the rejection over the network and
 * then removes the gate locally.
 */
package it.cybenex.app.and.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import common.android.app.ui.helper.DialogHelper;
import it.app3.android.ut.adapter.ObjectListAdapter;
import it.cybenex.app.and.ControlApp;
import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.model.ActionSolo;
import it.cybenex.app.and.model.ControlAction;
import it.cybenex.app.and.model.ShareToken;
import it.cybenex.app.and.model.TimeSlot;
import it.cybenex.app.and.network.NetworkController;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.dto.GateActionDto;
import it.cybenex.app.and.ui.widget.DaysSelector;

import java.util.List;

public class DeviceGateUserDetailsActivity extends GateActivity {
    protected ObjectListAdapter<ActionSolo, GateActionDto> actionsAdapter;

    protected ShareToken shareToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getDeviceSolo().getName());

        setupToolbar();

        setContentView(R.layout.activity_device_gate_user_details);

        // The stored record for this serial replaces the one the screen was opened with, and this
        // happens before the token is read from getDeviceSolo().
        setControlDevice(DeviceStore.get().getBySerial(getDeviceSolo().getSerial()));
        shareToken = getDeviceSolo().getSecurityData().getUserToken();

        actionsAdapter = new ObjectListAdapter<>(this);
        ListView actionsListView = (ListView)findViewById(R.id.actions_listview);

        actionsListView.setAdapter(actionsAdapter);

        // Only cloned actions are added; all other actions of the device are skipped.
        for (ControlAction controlAction : getDeviceSolo().getActions()) {
            ActionSolo action = (ActionSolo) controlAction;
            if (action.isCloned()) {
                actionsAdapter.addItem(new GateActionDto(action, false));
            }
        }

        actionsAdapter.refresh(this);

        try {
            String startDate = ControlApp.getDateFormat().format(shareToken.getStartDate().toDate());
            // The end is the start plus the token's duration in hours. For example, a start at
            // 10:00 with 48 hours ends at 10:00 two days later.
            String endDate = ControlApp.getDateFormat().format(shareToken.getStartDate().plusHours(shareToken.getDurationHours()).toDate());

            String datesText = String.format(getString(R.string.sharedetails_dates), startDate, endDate);

            TextView datesTextView = ((TextView) findViewById(R.id.dates_textview));

            datesTextView.setText(datesText);

            DaysSelector daysSelector = (DaysSelector) findViewById(R.id.days_selector);
            daysSelector.setEditable(false);
            daysSelector.setMask(shareToken.getDayMask());

            // The time mask is expanded into slots, and each slot becomes one "start–end" line
            // ending in a newline, so the text always ends with one.
            List<TimeSlot> slots = TimeSlot.fromMask(shareToken.getTimeMaskBigInteger());

            String timesText = "";

            for (TimeSlot slot : slots) {
                String startTimeS = ControlApp.getTimeFormat().format(slot.getStartDate().toDate());
                String endTimeS = ControlApp.getTimeFormat().format(slot.getEndDate().toDate());

                timesText += String.format(getString(R.string.time_slot_times), startTimeS, endTimeS) + "\n";
            }

            ((TextView) findViewById(R.id.times_textview)).setText(timesText);
        } catch (Exception e) {
            // Any failure while formatting the token only prints the stack trace. Views already
            // filled keep their values, and the delete button below is still wired.
            e.printStackTrace();
        }

        findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDeleteShare();
            }
        });

        // The handler is created last in onCreate. The delete confirmation posts to it, which can
        // happen only after a click.
        handler = new Handler();
    }

    protected Handler handler;

    protected void confirmDeleteShare() {
        DialogHelper.showConfirmDialog(this, getString(R.string.devicegateuserdetails_delete_ask), getString(R.string.devicegateuserdetails_delete_ask_confirm), getString(R.string.devicegateuserdetails_delete_ask_undo), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the confirm button proceeds. The removal is posted to the handler instead
                // of running inside the dialog callback.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            rejectShareAndRemoveGate();
                        }
                    });
                }
            }
        });
    }

    protected void rejectShareAndRemoveGate() {
        final Dialog dialog = DialogHelper.showProgressDialog(this, getString(R.string.devicegateuserdetails_delete_loading));

        // Success and error run the same cleanup. Either way the progress dialog is dismissed, the
        // gate's security data is deleted, the device is removed from DeviceStore and
        // sendCloseGateAction runs, whether or not the server accepted the rejection.
        NetworkController.get().rejectShare(shareToken.getIdShare(), new NetworkController.OnNetworkListener() {
            @Override
            public void onError() {
                dialog.dismiss();

                NetworkController.get().deleteSecurityData(getDeviceSolo().getSerial(), null);

                DeviceStore.get().remove(DeviceGateUserDetailsActivity.this, getDeviceSolo());

                sendCloseGateAction();
            }

            @Override
            public void onSuccess() {
                dialog.dismiss();

                NetworkController.get().deleteSecurityData(getDeviceSolo().getSerial(), null);

                DeviceStore.get().remove(DeviceGateUserDetailsActivity.this, getDeviceSolo());

                sendCloseGateAction();
            }
        });
    }
}
