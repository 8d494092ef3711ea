/*
 * Shows the detail screen for a gate device: its actions, battery level, device type, serial,
 * firmware version, user capacity and whether a stored share link points at it. onCreate builds
 * the views and sets up the click handlers, then works out the link badge once. onResume reloads
 * the device from DeviceStore by address and calls refreshGateViews, which repaints every
 * data-driven view on the UI thread. The adapter and list view fields are created in onCreate and
 * must exist before refreshGateViews runs.
 */
package it.cybenex.app.and.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import common.android.app.ui.helper.UiThreadHelper;
import it.app3.android.ut.adapter.ObjectListAdapter;
import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.db.ShareDeviceLinkStore;
import it.cybenex.app.and.helper.ListViewHelper;
import it.cybenex.app.and.model.ActionSolo;
import it.cybenex.app.and.model.ControlAction;
import it.cybenex.app.and.model.DeviceType;
import it.cybenex.app.and.model.link.ShareDeviceLink;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.advanced.DeviceGateAdvancedDetailsActivity;
import it.cybenex.app.and.ui.copy.PositionRemoteActivity;
import it.cybenex.app.and.ui.dto.GateActionDto;

import java.util.Collection;
import java.util.Locale;

public class DeviceGateDetailsActivity extends GateActivity {
    protected ObjectListAdapter<ActionSolo, GateActionDto> actionsAdapter;
    protected ListView actionsListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getDeviceSolo().getName());

        setupToolbar();

        setContentView(R.layout.activity_device_gate_details);

        actionsAdapter = new ObjectListAdapter<>(this);
        actionsListView = (ListView)findViewById(R.id.actions_listview);

        actionsListView.setAdapter(actionsAdapter);
        actionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter holds GateActionDto wrappers, so the clicked row is unwrapped to its
                // ActionSolo. Cloned actions open GateActionDetailsActivity with the whole action;
                // all others open PositionRemoteActivity with only the action number.
                GateActionDto actionItem = (GateActionDto) actionsAdapter.getItem(position);

                ActionSolo action = actionItem.getItem();

                if (action.isCloned()) {
                    Intent intent = new Intent(DeviceGateDetailsActivity.this, GateActionDetailsActivity.class);
                    intent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, getDeviceSolo());
                    intent.putExtra("extra_action", action);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(DeviceGateDetailsActivity.this, PositionRemoteActivity.class);
                    intent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, getDeviceSolo());
                    intent.putExtra("arg_action_gate_num", action.getNumber());
                    startActivity(intent);
                }
            }
        });

        View advancedOptionsLayout = findViewById(R.id.advanced_options_layout);
        advancedOptionsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DeviceGateDetailsActivity.this, DeviceGateAdvancedDetailsActivity.class);
                intent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, getDeviceSolo());
                startActivity(intent);
            }
        });

        // Scans the stored share links for one whose device serial equals this device's serial.
        // The first match shows the link-connected layout; with no match the layout is set to GONE
        // so it takes no space. This runs only in onCreate and is not recomputed on resume.
        boolean linkConnected = false;

        Collection<ShareDeviceLink> shares = ShareDeviceLinkStore.get().getSharesDeviceLink();

        for (ShareDeviceLink shareDeviceLink : shares) {
            if (getControlDevice().getSerial() == shareDeviceLink.getDeviceSerial()) {
                linkConnected = true;
                break;
            }
        }

        findViewById(R.id.link_connected_layout).setVisibility(linkConnected ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Without a device there is no address to reload from, so the screen closes instead of
        // refreshing.
        if (getDeviceSolo() == null) {
            finish();
            return;
        }

        // Replaces the held device with the stored record for the same address, so changes made on
        // screens opened from here show up when the user returns.
        setControlDevice(DeviceStore.get().getByAddress(getDeviceSolo().getAddress()));

        refreshGateViews();
    }

    void refreshGateViews() {
        // Posted through UiThreadHelper so it can be called from any thread. It reads the current
        // device each time it runs.
        UiThreadHelper.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                setTitle(getDeviceSolo().getName());

                // Clearing before adding makes repeated resumes rebuild the list instead of
                // appending duplicates. Each action is cast to ActionSolo, so all of the device's
                // actions must be of that type.
                actionsAdapter.clearItems();

                for (ControlAction action : getDeviceSolo().getActions()) {
                    actionsAdapter.addItem(new GateActionDto((ActionSolo)action));
                }

                actionsAdapter.refresh(DeviceGateDetailsActivity.this);

                // Called after the adapter refresh so the height is taken from the rebuilt rows.
                ListViewHelper.setListViewHeightBasedOnChildren(actionsListView);

                ImageView batteryImageView = (ImageView) findViewById(R.id.battery_imageview);
                TextView batteryTextView = (TextView) findViewById(R.id.battery_level_textview);

                // Both comparisons are strict: 71 or more shows high, 31 to 70 medium, and 30 or
                // less low. For example, 70 shows medium and 30 shows low.
                if (getDeviceSolo().getSystemInfo().getBatteryPerc() > 70) {
                    batteryTextView.setText(R.string.devicegatedetails_battery_level_high);
                    batteryImageView.setImageResource(R.drawable.battery_high);
                } else if (getDeviceSolo().getSystemInfo().getBatteryPerc() > 30) {
                    batteryTextView.setText(R.string.devicegatedetails_battery_level_medium);
                    batteryImageView.setImageResource(R.drawable.battery_med);
                } else {
                    batteryTextView.setText(R.string.devicegatedetails_battery_level_low);
                    batteryImageView.setImageResource(R.drawable.battery_low);
                }

                TextView deviceTypeTextView = (TextView) findViewById(R.id.device_type_textview);

                // Any type other than the four listed Solo variants falls back to the plain Solo
                // label.
                if (getDeviceSolo().getType() == DeviceType.Solo) {
                    deviceTypeTextView.setText(getString(R.string.device_type_solo));
                } else if (getDeviceSolo().getType() == DeviceType.SoloEvo) {
                    deviceTypeTextView.setText(getString(R.string.device_type_solo_evo));
                } else if (getDeviceSolo().getType() == DeviceType.SoloLite) {
                    deviceTypeTextView.setText(getString(R.string.device_type_solo_lite));
                } else if (getDeviceSolo().getType() == DeviceType.SoloMini) {
                    deviceTypeTextView.setText(getString(R.string.device_type_solo_mini));
                } else {
                    deviceTypeTextView.setText(getString(R.string.device_type_solo));
                }

                TextView serialTextView = (TextView) findViewById(R.id.serial_textview);
                serialTextView.setText(Integer.toString(getDeviceSolo().getSerial()));

                TextView versionTextView = (TextView) findViewById(R.id.version_textview);
                // The version is stored as an integer in tenths and printed with one decimal. The
                // US locale makes the separator always a dot; for example, 23 becomes "2.3".
                versionTextView.setText(String.format(Locale.US, "%.1f", (double)getDeviceSolo().getSystemInfo().getVersion() / 10.0));

                TextView usersTextView = (TextView) findViewById(R.id.users_textview);
                usersTextView.setText(Integer.toString(getDeviceSolo().getSystemInfo().getMaxUsers()));
            }
        });
    }
}
