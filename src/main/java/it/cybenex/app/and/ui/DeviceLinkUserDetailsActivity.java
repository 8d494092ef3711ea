/*
 * Shows the read-only details of a shared device link taken from the intent: its actions in a list
 * and, for non-admin links, the validity dates, allowed days, time slots and a delete button.
 * Deleting first asks for confirmation. It then rejects the link on the server through
 * NetworkController, removes the local record from ShareDeviceLinkStore and closes the screen. The
 * handler created at the end of onCreate is what runs the deletion after the dialog click.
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
import it.cybenex.app.and.db.ShareDeviceLinkStore;
import it.cybenex.app.and.helper.BitStringCodec;
import it.cybenex.app.and.model.ControlAction;
import it.cybenex.app.and.model.TimeSlot;
import it.cybenex.app.and.model.link.ShareDeviceLink;
import it.cybenex.app.and.network.NetworkController;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.dto.ShareLinkActionDto;
import it.cybenex.app.and.ui.widget.DaysSelector;

public class DeviceLinkUserDetailsActivity extends LinkActivity {

    /**
     * Callers must put a ShareDeviceLink under this key; onCreate casts and uses it with no null
     * check.
     */
    public static String SHARE_LINK_EXTRA = "arg_share_link_device";

    protected ShareDeviceLink link;
    protected Handler handler;

    protected ObjectListAdapter<ControlAction, ShareLinkActionDto> actionAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        link = (ShareDeviceLink) getIntent().getSerializableExtra(SHARE_LINK_EXTRA);
        setTitle(link.getName());
        lockScreen();
        setContentView(R.layout.activity_device_link_user_details);
        // The control device is not passed in: it is looked up in DeviceStore by the serial the
        // link carries.
        setControlDevice(DeviceStore.get().getBySerial(link.getDeviceSerial()));
        actionAdapter = new ObjectListAdapter<>(this);
        ListView actionList = (ListView) findViewById(R.id.actions_listview);
        actionList.setAdapter(actionAdapter);
        // Each action is wrapped in a ShareLinkActionDto with the flag false, and refresh is
        // called once after all items are added.
        for (ControlAction ca : link.getActions()) {
            actionAdapter.addItem(new ShareLinkActionDto(ca, false));
        }
        actionAdapter.refresh(this);
        // hide dates and times controls if the user is an admin
        if (link.getType() == ShareDeviceLink.Type.Admin) {
            findViewById(R.id.user_type_layout).setVisibility(View.GONE);
        }
        else {
            // Both dates use the app-wide date format and are substituted into sharedetails_dates
            // in the order start, then expiration.
            String startDate = ControlApp.getDateFormat().format(link.getStartDate().toDate());
            String endDate = ControlApp.getDateFormat().format(link.getExpirationDate().toDate());
            String sDate = String.format(getString(R.string.sharedetails_dates), startDate, endDate);
            ((TextView) findViewById(R.id.dates_textview)).setText(sDate);
            DaysSelector daysSelector = (DaysSelector) findViewById(R.id.days_selector);
            // The day mask is shown in a selector the user cannot change.
            daysSelector.setEditable(false);
            daysSelector.setMask(link.getDayMask());
            String sTimes = "";
            // The time mask is read back the way ShareCreateActivity wrote it (TimeSelector's
            // getMaskString), least significant digit first.
            for (TimeSlot ts : TimeSlot.fromMask(BitStringCodec.toBigInteger(link.getTimeMask()))) {
                // Each slot adds one formatted line ending in a newline, so two slots give two
                // lines plus a trailing newline; an empty mask leaves the text empty.
                String sStart = ControlApp.getTimeFormat().format(ts.getStartDate().toDate());
                String sEnd = ControlApp.getTimeFormat().format(ts.getEndDate().toDate());
                sTimes += String.format(getString(R.string.time_slot_times), sStart, sEnd) + "\n";
            }
            ((TextView) findViewById(R.id.times_textview)).setText(sTimes);
            // The delete listener is attached only in the non-admin branch.
            findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDeleteConfirm();
                }
            });
        }
        handler = new Handler();
    }

    protected void showDeleteConfirm() {
        DialogHelper.showConfirmDialog(this, getString(R.string.devicelinkuserdetails_delete_ask),
                getString(R.string.devicelinkuserdetails_delete_ask_confirm),
                getString(R.string.devicelinkuserdetails_delete_ask_undo),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // yes
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    deleteLink();
                                }
                            });
                        }
                    }
                });
    }

    protected void deleteLink() {
        // The progress dialog is dismissed in both the success and error callbacks.
        final Dialog loading = DialogHelper.showProgressDialog(this, getString(R.string.devicelinkuserdetails_delete_loading));
        // The server call needs both the link serial and the link id.
        NetworkController.get().rejectShareDeviceLink(link.getLinkSerial(), link.getId(),
                new NetworkController.OnResultNetworkListener<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        loading.dismiss();
                        // The local record is removed only after the server reports success; on
                        // error the store is left as it was and the screen stays open with a
                        // message.
                        ShareDeviceLinkStore.get().removeShareDeviceLink(link.getId());
                        finish();
                    }

                    @Override
                    public void onError() {
                        loading.dismiss();
                        DialogHelper.showMessage(DeviceLinkUserDetailsActivity.this,
                                getString(R.string.devicelinkuserdetails_delete_error), null);
                    }
                }
        );
    }

}
