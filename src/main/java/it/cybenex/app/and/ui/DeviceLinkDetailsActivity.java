/*
 * Shows the detail screen for a link device: its paired devices, type, serial, firmware version,
 * user capacity and Wi-Fi status, plus entries to add a device, change Wi-Fi credentials, open
 * advanced options or refresh Wi-Fi. onResume reloads the link from DeviceStore by address and
 * repaints the device and Wi-Fi sections on the UI thread. A Wi-Fi refresh chains two
 * DeviceManager calls, the Wi-Fi info first and then the network name, and stores them on the link
 * only when both succeed. Failures go to retryFetchWifiInfo, which shares the handler and
 * retryCount fields: it retries once on its own and then asks the user.
 */
package it.cybenex.app.and.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import common.android.app.ui.helper.DialogHelper;
import common.android.app.ui.helper.UiThreadHelper;
import it.app3.android.ut.adapter.ObjectListAdapter;
import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.helper.ListViewHelper;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.model.DeviceType;
import it.cybenex.app.and.model.link.LinkPairedDevice;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.request.link.LinkWifiInfo;
import it.cybenex.app.and.ui.advanced.DeviceLinkAdvancedDetailsActivity;
import it.cybenex.app.and.ui.dto.LinkPairedDeviceDto;
import it.cybenex.app.and.ui.link.AddDeviceToLinkActivity;
import it.cybenex.app.and.ui.link.LinkPairedDeviceDetailsActivity;
import it.cybenex.app.and.ui.link.SelectWifiActivity;

import java.util.Locale;

public class DeviceLinkDetailsActivity extends LinkActivity {
    protected ObjectListAdapter<LinkPairedDevice, LinkPairedDeviceDto> devicesAdapter;
    protected ListView devicesListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getDeviceLink().getName());

        setupToolbar();

        setContentView(R.layout.activity_device_link_details);

        devicesAdapter = new ObjectListAdapter<>(this);
        devicesListView = (ListView)findViewById(R.id.devices_listview);

        devicesListView.setAdapter(devicesAdapter);
        devicesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked row is unwrapped to its LinkPairedDevice, which is passed together
                // with the link to the paired-device detail screen.
                LinkPairedDeviceDto pairedDeviceDto = (LinkPairedDeviceDto) devicesAdapter.getItem(position);

                LinkPairedDevice device = pairedDeviceDto.getItem();

                Intent intent = new Intent(DeviceLinkDetailsActivity.this, LinkPairedDeviceDetailsActivity.class);
                intent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, getDeviceLink());
                intent.putExtra("arg-paired-device", device);
                startActivity(intent);
            }
        });

        View advancedOptionsLayout = findViewById(R.id.advanced_options_layout);
        advancedOptionsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DeviceLinkDetailsActivity.this, DeviceLinkAdvancedDetailsActivity.class);
                intent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, getDeviceLink());
                startActivity(intent);
            }
        });

        // Created before the click handlers are set, because the Wi-Fi retry path posts to it.
        handler = new Handler();

        findViewById(R.id.add_device_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAddDeviceToLink();
            }
        });

        findViewById(R.id.update_wifi_imageview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fetchWifiInfo();
            }
        });

        findViewById(R.id.update_wifi_credentials_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSelectWifi();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads the stored link for the same address, so changes made on screens opened from
        // here appear on return before both sections are repainted.
        setControlDevice(DeviceStore.get().getByAddress(getDeviceLink().getAddress()));

        refreshLinkViews();

        refreshWifiStatus();
    }

    protected void openAddDeviceToLink() {
        Intent intent = new Intent(this, AddDeviceToLinkActivity.class);
        intent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, getControlDevice());
        startActivity(intent);
    }

    protected void openSelectWifi() {
        Intent intent = new Intent(this, SelectWifiActivity.class);
        intent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, getControlDevice());
        startActivity(intent);
    }

    protected void fetchWifiInfo() {
        // The progress dialog is dismissed on every outcome of both calls: pairing needed, error
        // or final success. The outer success path leaves it open until the nested name fetch
        // finishes.
        final Dialog dialog = DialogHelper.showProgressDialog(this, getString(R.string.loading));

        DeviceManager.getInstance().getWifiInfo(this, getDeviceLink(), new DeviceManager.ResultCallback<LinkWifiInfo>() {
            @Override
            public void onNeedPairing() {
                dialog.dismiss();
                DeviceManager.getInstance().showPairingRequired(DeviceLinkDetailsActivity.this, getDeviceLink());
            }

            @Override
            public void onSuccessDevice(ControlDevice device, final LinkWifiInfo wifiInfo) {
                // The SSID is fetched only after the Wi-Fi info arrives. Neither value is written
                // to the link unless both calls succeed, so a failed second call leaves the
                // previous state on screen.
                DeviceManager.getInstance().fetchLinkName(DeviceLinkDetailsActivity.this, getDeviceLink(), new DeviceManager.ResultCallback<String>() {
                    @Override
                    public void onNeedPairing() {
                        dialog.dismiss();
                        DeviceManager.getInstance().showPairingRequired(DeviceLinkDetailsActivity.this, getDeviceLink());
                    }

                    @Override
                    public void onSuccessDevice(ControlDevice device, String ssid) {
                        dialog.dismiss();

                        // A full success resets the retry budget, so the next failure again gets
                        // its automatic retry.
                        retryCount = 0;

                        getDeviceLink().setWifiState(wifiInfo);
                        getDeviceLink().setWifiSsid(ssid);

                        refreshWifiStatus();
                    }

                    @Override
                    public void onError() {
                        dialog.dismiss();

                        retryFetchWifiInfo();
                    }
                });
            }

            @Override
            public void onError() {
                dialog.dismiss();

                retryFetchWifiInfo();
            }
        });
    }

    protected Handler handler;
    /**
     * Counts automatic retries since the last full success; it starts at 0.
     */
    protected int retryCount;

    protected void retryFetchWifiInfo() {
        // retry once after a short delay, then let the user decide
        if (retryCount < 1) {
            retryCount++;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fetchWifiInfo();
                }
            }, 240);
        } else {
            DialogHelper.showConfirmDialog(this, getString(R.string.devicelinkdetails_get_wifi_state_error), getString(R.string.devicelinkdetails_get_wifi_state_retry),
                getString(R.string.devicelinkdetails_get_wifi_state_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button refetches, posted to the handler rather than
                        // run inside the dialog callback. Cancelling leaves the previous Wi-Fi
                        // state shown.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    fetchWifiInfo();
                                }
                            });
                        }
                    }
                });
        }
    }

    void refreshLinkViews() {
        UiThreadHelper.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                setTitle(getDeviceLink().getName());

                TextView deviceTypeTextView = (TextView) findViewById(R.id.device_type_textview);

                // Only the Link type sets a label; for any other type the view keeps whatever text
                // it already had.
                if (getDeviceLink().getType() == DeviceType.Link) {
                    deviceTypeTextView.setText(getString(R.string.device_type_link));
                }

                TextView serialTextView = (TextView) findViewById(R.id.serial_textview);
                serialTextView.setText(Integer.toString(getDeviceLink().getSerial()));

                TextView versionTextView = (TextView) findViewById(R.id.version_textview);
                // The version is stored in tenths and printed with one decimal, using a dot in US
                // locale; for example, 15 becomes "1.5".
                versionTextView.setText(String.format(Locale.US, "%.1f", (double)getDeviceLink().getSystemInfo().getVersion() / 10.0));

                TextView usersTextView = (TextView) findViewById(R.id.users_textview);
                usersTextView.setText(Integer.toString(getDeviceLink().getSystemInfo().getMaxUsers()));

                // The list is cleared and rebuilt on each refresh, so it matches the stored paired
                // devices without duplicates. Its height is set only after the adapter refresh.
                devicesAdapter.clearItems();

                for (LinkPairedDevice device : getDeviceLink().getPairedDevices()) {
                    devicesAdapter.addItem(new LinkPairedDeviceDto(device));
                }

                devicesAdapter.refresh(DeviceLinkDetailsActivity.this);

                ListViewHelper.setListViewHeightBasedOnChildren(devicesListView);
            }
        });
    }

    protected void refreshWifiStatus() {
        UiThreadHelper.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                TextView wifiStatusView = (TextView) findViewById(R.id.wifi_status_textview);

                ((TextView) findViewById(R.id.wifi_name_textview)).setText(getDeviceLink().getWifiSsid());

                // The SSID view is filled first, then an empty SSID is checked before the state,
                // so it shows the not-set text whatever state is stored. Otherwise Connected and
                // Connecting get their own texts, and every other state shows disconnected.
                if ("".equals(getDeviceLink().getWifiSsid())) {
                    wifiStatusView.setText(R.string.devicelinkdetails_wifi_state_not_set);
                } else if (getDeviceLink().getWifiState().getWifiState() == LinkWifiInfo.WifiState.Connected) {
                    wifiStatusView.setText(R.string.devicelinkdetails_wifi_state_connected);
                } else if (getDeviceLink().getWifiState().getWifiState() == LinkWifiInfo.WifiState.Connecting) {
                    wifiStatusView.setText(R.string.devicelinkdetails_wifi_state_connecting);
                } else {
                    wifiStatusView.setText(R.string.devicelinkdetails_wifi_state_disconnected);
                }
            }
        });
    }
}
