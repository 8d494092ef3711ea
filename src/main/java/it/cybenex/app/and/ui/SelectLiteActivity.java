/*
 * Lists nearby devices whose raw type maps to SoloMini and opens UpgradeLiteActivity for the one
 * tapped. Scan callbacks installed in onResume add and remove DeviceSolo entries in nearbyDevices
 * under devicesLock. A task posted every 500 ms on the main looper, while active is true, merges a
 * snapshot of that set into the adapter by serial. onPause clears active, stops discovery and
 * cancels the pending task, and the screen is kept on while the window is shown.
 */
package it.cybenex.app.and.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import common.android.app.ui.helper.UiThreadHelper;
import it.app3.android.ut.adapter.ObjectListAdapter;
import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.model.DeviceSolo;
import it.cybenex.app.and.model.DeviceType;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.dto.ControlDeviceDiscoveredDto;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class SelectLiteActivity extends DeviceActivity {

    protected static final String logTag = SelectLiteActivity.class.getSimpleName();

    protected ObjectListAdapter<ControlDevice, ControlDeviceDiscoveredDto> nearbyAdapter;

    protected boolean active;
    protected Handler handler;
    /**
     * Changed by the scan callbacks and read by the refresh task; each access to it in this class
     * holds devicesLock.
     */
    protected Set<DeviceSolo> nearbyDevices = new HashSet<>();
    // periodically refreshes the list while the activity is active
    protected Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // A task that fires after onPause finds active false and posts nothing more, which
            // ends the chain.
            if (active) {
                refreshDeviceLists();
                scheduleRefresh();
            }
        }
    };

    protected Object devicesLock = new Object();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_select_lite);

        ListView nearbyListView = (ListView) findViewById(R.id.listview);
        nearbyAdapter = new ObjectListAdapter<ControlDevice, ControlDeviceDiscoveredDto>(this);
        nearbyListView.setAdapter(nearbyAdapter);

        nearbyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = nearbyAdapter.getItem(position);
                ControlDevice controlDevice = ((ControlDeviceDiscoveredDto) item).getItem();

                Intent upgradeLiteIntent = new Intent(SelectLiteActivity.this, UpgradeLiteActivity.class);
                upgradeLiteIntent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, controlDevice);
                // This activity is not finished, so returning from the upgrade screen comes back
                // to this list.
                startActivity(upgradeLiteIntent);
            }
        });
    }

    @Override
    protected void onPause() {
        // Cleared before anything else so a refresh task already queued does nothing and does not
        // post again.
        active = false;
        DeviceManager.getInstance().stopDiscovery();
        cancelRefresh();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        this.active = true;

        // No location permission check gates discovery here. It starts whenever the service is
        // ready; otherwise Bluetooth enabling is requested.
        if (DeviceManager.getInstance().isServiceReady()) {
            DeviceManager.getInstance().startDiscovery();
        } else {
            DeviceManager.getInstance().requestBluetoothEnable(this);
        }

        DeviceManager.getInstance().setScanListener(new DeviceManager.RangeListener() {
            @Override
            public void onOutOfRange(final String address) {
                Log.d(logTag, "device out of range " + address);
                synchronized (devicesLock) {
                    for (ControlDevice cd : nearbyDevices) {
                        if (cd.getAddress().equalsIgnoreCase(address)) {
                            nearbyDevices.remove(cd);
                            // The loop stops right after the removal, because continuing over the
                            // changed HashSet would throw ConcurrentModificationException.
                            break;
                        }
                    }
                }
            }

            @Override
            public void onDeviceInRange(int rawDeviceType, String address, int signal, String name, int serial, boolean needPin, boolean needDate, boolean needBoot, boolean isAdmin, int version) {
                Log.d(logTag, "device in range " + signal + "dBm " + address + ": " + name + ", " + serial + ", " + needPin + ", " + needDate + ", " + version);
                synchronized (devicesLock) {
                    DeviceType deviceType = DeviceType.fromRaw(rawDeviceType);
                    // Only SoloMini readings are kept, with no signal threshold, so even a weak
                    // one is added. All other types are dropped.
                    if (DeviceType.SoloMini == deviceType) {
                        nearbyDevices.add(new DeviceSolo(deviceType, address, serial, needPin, needDate, version, name));
                    }
                }
            }
        });

        // The first refresh runs 500 ms after resume.
        scheduleRefresh();
    }

    protected void scheduleRefresh() {
        // A pending run is removed before the next is posted, so at most one refresh task is
        // queued at a time.
        cancelRefresh();
        try {
            handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(refreshTask, 500L);
        } catch (Exception exc) {
            // ignore
        }
    }

    protected void cancelRefresh() {
        try {
            handler.removeCallbacks(refreshTask);
        } catch (Exception exc) {
            // ignore
        }
    }

    // refreshes the nearby list
    protected synchronized void refreshDeviceLists() {
        // The synchronized modifier guards only the posting; the merge runs later on the UI
        // thread.
        UiThreadHelper.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {

                // the set is copied under devicesLock, as scan callbacks change it concurrently
                List<DeviceSolo> devicesSnapshot;
                synchronized (devicesLock) {
                    devicesSnapshot = new ArrayList<>(nearbyDevices);
                }

                // update nearby devices
                for (ControlDevice currentDevice : devicesSnapshot) {
                    if (currentDevice != null) {
                        AtomicBoolean found = new AtomicBoolean();

                        // check whether the device is already listed
                        for (ControlDeviceDiscoveredDto newDevice : nearbyAdapter.getItems()) {
                            // A device is matched to existing rows by serial, so it is listed once
                            // however often it is reported.
                            if (newDevice.getItem().getSerial() == currentDevice.getSerial()) {
                                found.set(true);
                                break;
                            }
                        }

                        if (!found.get()) {
                            nearbyAdapter.addItem(new ControlDeviceDiscoveredDto(currentDevice));
                        }
                    }
                }

                List<ControlDeviceDiscoveredDto> toRemove = new ArrayList<>();

                // check items in list that have been out-of-range
                for (ControlDeviceDiscoveredDto listItem : nearbyAdapter.getItems()) {
                    boolean found = false;
                    for (ControlDevice currentDevice : devicesSnapshot) {
                        // A row whose serial is missing from the snapshot is queued for removal.
                        if (listItem.getItem().getSerial() == currentDevice.getSerial()) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        toRemove.add(listItem);
                    }
                }

                // effectively remove items from list
                for (ControlDeviceDiscoveredDto listItem : toRemove) {
                    // Rows are removed after the scan of getItems() finishes, so the list being
                    // iterated is never changed mid-loop.
                    nearbyAdapter.removeItem(listItem);
                }

                nearbyAdapter.notifyDataSetChanged();
            }
        });
    }
}
