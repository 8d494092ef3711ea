/*
 * Lets the user pick a device to add to the current link from two lists: devices saved in
 * DeviceStore and devices reported nearby by DeviceManager's scan. onResume rebuilds the saved
 * list and clears the nearby list. It then starts discovery or asks to enable Bluetooth, registers
 * a range listener that edits devicesInRange under devicesLock, and starts a 500 ms refresh loop.
 * Each tick copies that set on the UI thread, marks saved devices seen in range as near, adds new
 * non-link devices to the nearby list and drops those no longer in range. onPause stops discovery
 * and the loop.
 */
package it.cybenex.app.and.ui.link;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import common.android.app.ui.helper.DialogHelper;
import common.android.app.ui.helper.UiThreadHelper;
import it.app3.android.ut.adapter.ObjectListAdapter;
import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.helper.DeviceFactory;
import it.cybenex.app.and.helper.ListViewHelper;
import it.cybenex.app.and.helper.PermissionEntry;
import it.cybenex.app.and.helper.PermissionHelper;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.model.link.DeviceLink;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.DeviceActivity;
import it.cybenex.app.and.ui.LinkActivity;
import it.cybenex.app.and.ui.dto.ControlDeviceDiscoveredDto;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class AddDeviceToLinkActivity extends LinkActivity {
    protected static final String TAG = AddDeviceToLinkActivity.class.getSimpleName();

    /* internal */ protected ObjectListAdapter<ControlDevice, ControlDeviceDiscoveredDto> nearbyAdapter;
    /* internal */ protected ObjectListAdapter<ControlDevice, ControlDeviceDiscoveredDto> myDevicesAdapter;
    /* internal */ protected ListView nearbyListView;
    /* internal */ protected ListView myDevicesListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device_to_link);
        setTitle(getControlDevice().getName());
        lockScreen();

        // Nearby devices listview
        nearbyListView = findViewById(R.id.nearby_devices_listview);
        nearbyAdapter = new ObjectListAdapter<>(this);
        nearbyListView.setAdapter(nearbyAdapter);
        nearbyListView.setEmptyView(findViewById(R.id.no_nearby_devices_textview));

        // My devices
        myDevicesListView = findViewById(R.id.my_devices_listview);
        myDevicesAdapter = new ObjectListAdapter<>(this);
        myDevicesListView.setEmptyView(findViewById(R.id.no_my_devices_textview));
        myDevicesListView.setAdapter(myDevicesAdapter);

        // Listen for clicks on nearby devices
        nearbyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                ControlDevice realDevice = ((ControlDeviceDiscoveredDto) nearbyAdapter.getItem(i)).getItem();
                // Both lists open AddingDeviceToLinkActivity with the current link under
                // ARG_CONTROL_DEVICE and the chosen device under ARG_DEVICE_TARGET.
                Intent intent = new Intent(AddDeviceToLinkActivity.this, AddingDeviceToLinkActivity.class);
                intent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, getDeviceLink());
                intent.putExtra(ARG_DEVICE_TARGET, realDevice);
                startActivity(intent);
            }
        });

        // Listen for clicks on my devices
        myDevicesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                ControlDevice realDevice = ((ControlDeviceDiscoveredDto) myDevicesAdapter.getItem(i)).getItem();
                Intent intent = new Intent(AddDeviceToLinkActivity.this, AddingDeviceToLinkActivity.class);
                intent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, getDeviceLink());
                intent.putExtra(ARG_DEVICE_TARGET, realDevice);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_device_to_link_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The only menu action handled here opens the relay-board connection screen; any other
        // item goes to the superclass.
        if (id == R.id.action_rele_board) {
            openConnectRele();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // isActive is cleared before the cancel, so a tick that is already running does not post
        // another one.
        isActive = false;
        DeviceManager.getInstance().stopDiscovery();
        cancelRefresh();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 100 is handled. If any permission is denied, a dialog explains why,
        // and its button asks again, so this repeats until the permissions are granted.
        if (requestCode == 100) {
            // A grant starts nothing here; discovery begins on the next onResume, which checks the
            // permissions again.
            if (!PermissionHelper.allGranted(grantResults)) {
                DialogHelper.showMessage(this, getString(R.string.main_permissions_error),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                requestLocationPermission();
                            }
                        });
            }
        }
    }

    /**
     * Returns true only when both location permissions are already held. Otherwise it starts the
     * system request and returns false, leaving the outcome to onRequestPermissionsResult.
     */
    protected boolean requestLocationPermission() {
        List<PermissionEntry> permissions = new ArrayList<>();
        permissions.add(new PermissionEntry("android.permission.ACCESS_FINE_LOCATION", getString(R.string.main_permission_position)));
        permissions.add(new PermissionEntry("android.permission.ACCESS_COARSE_LOCATION", getString(R.string.main_permission_position)));
        if (PermissionHelper.hasAllPermissions(this, permissions)) {
            return true;
        } else {
            PermissionHelper.requestPermissions(this, permissions);
            return false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;

        // The saved list is rebuilt on each resume from DeviceStore, and DeviceLink entries are
        // left out, so link devices never appear as candidates.
        myDevicesAdapter.clearItems();
        for (ControlDevice device : DeviceStore.get().getDevices()) {
            if (!(device instanceof DeviceLink)) {
                myDevicesAdapter.addItem(new ControlDeviceDiscoveredDto(device));
            }
        }
        myDevicesAdapter.refresh(this);

        // The nearby list starts empty on each resume and is refilled only by the refresh loop.
        // Its height is recomputed from its children after the change.
        nearbyAdapter.clearItems();
        nearbyAdapter.refresh(this);
        ListViewHelper.setListViewHeightBasedOnChildren(nearbyListView);

        // Discovery starts only when the service is ready and location permission is already held.
        // Otherwise the user is asked to enable Bluetooth, and discovery waits for a later resume.
        if (DeviceManager.getInstance().isServiceReady()) {
            if (requestLocationPermission()) {
                DeviceManager.getInstance().startDiscovery();
            }
        } else {
            DeviceManager.getInstance().requestBluetoothEnable(this);
        }

        DeviceManager.getInstance().setScanListener(new DeviceManager.RangeListener() {
            @Override
            public void onOutOfRange(String deviceAddress) {
                Log.d(TAG, "device out of range " + deviceAddress);
                // The set is touched only under devicesLock, because refreshDeviceList copies it
                // from another thread. The break stops after the first case-insensitive address
                // match; removing inside the for-each and then continuing would throw
                // ConcurrentModificationException.
                synchronized (devicesLock) {
                    for (ControlDevice rangingDevice : devicesInRange) {
                        if (rangingDevice.getAddress().equalsIgnoreCase(deviceAddress)) {
                            devicesInRange.remove(rangingDevice);
                            break;
                        }
                    }
                }
            }

            @Override
            public void onDeviceInRange(int serviceDataVersion, String deviceAddress, int rssi, String name, int serial, boolean pairing, boolean configured,
                                        boolean needDate, boolean protocolIsCold, int nDevices) {
                Log.d(TAG, "device in range " + rssi + "dBm " + deviceAddress + ": " + name + ", " + serial + ", " + pairing + ", " + configured + ", " + nDevices);
                synchronized (devicesLock) {
                    // A null from DeviceFactory is skipped. Each report builds a new object, so
                    // whether repeated reports of one device collapse in the HashSet depends on
                    // how ControlDevice defines equals and hashCode.
                    ControlDevice controlDevice = DeviceFactory.createDevice(serviceDataVersion, deviceAddress, rssi, name, serial, pairing, configured, needDate, nDevices);
                    if (controlDevice != null) {
                        devicesInRange.add(controlDevice);
                    }
                }
            }
        });
        // The listener is registered before the loop starts. devicesInRange is not cleared on
        // resume, so entries from earlier scans are still shown on the first tick.
        scheduleRefresh();
    }

    protected void openConnectRele() {
        Intent intent = new Intent(this, ConnectReleToLinkActivity.class);
        intent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, getDeviceLink());
        startActivity(intent);
    }

    /* internal */ protected Set<ControlDevice> devicesInRange = new HashSet<>();
    /* internal */ protected Object devicesLock = new Object();
    /* internal */ protected Handler handler;
    /* internal */ protected boolean isActive;

    /**
     * Runs on the main looper. Each run refreshes the lists and then reposts itself, so clearing
     * isActive ends the loop after at most one more tick.
     */
    protected Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (isActive) {
                refreshDeviceList();
                scheduleRefresh();
            }
        }
    };

    /**
     * Cancels any pending tick before posting, so repeated calls leave a single run pending. A new
     * main-looper Handler is created on each call.
     */
    protected void scheduleRefresh() {
        cancelRefresh();
        try {
            handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(refreshRunnable, 500);
        } catch (Exception e) {}
    }

    protected void cancelRefresh() {
        try {
            // On the first scheduleRefresh call, handler is still null, and the exception this
            // throws is caught by the empty catch.
            handler.removeCallbacks(refreshRunnable);
        } catch (Exception e) {}
    }


    /**
     * Copies devicesInRange under the lock so the set is not iterated while scan callbacks change
     * it. Both adapters are then updated on the UI thread, with devices matched by serial rather
     * than by address.
     */
    protected synchronized void refreshDeviceList() {
        UiThreadHelper.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                List<ControlDevice> inRange;
                synchronized (devicesLock) {
                    inRange = new ArrayList<>(devicesInRange);
                }
                for (ControlDevice controlDevice : inRange) {
                    if (controlDevice != null) {
                        // devicePresent becomes true when the serial already appears in either
                        // list. A saved device seen in range is flagged near and takes the latest
                        // needDate value.
                        AtomicBoolean devicePresent = new AtomicBoolean();
                        for (ControlDeviceDiscoveredDto dtoDevice : myDevicesAdapter.getItems()) {
                            if (dtoDevice.getItem().getSerial() == controlDevice.getSerial()) {
                                dtoDevice.getItem().setNeedDate(controlDevice.isNeedDate());
                                dtoDevice.setNear(true);
                                devicePresent.set(true);
                                break;
                            }
                        }
                        for (ControlDeviceDiscoveredDto dtoDevice : nearbyAdapter.getItems()) {
                            if (dtoDevice.getItem().getSerial() == controlDevice.getSerial()) {
                                devicePresent.set(true);
                                break;
                            }
                        }

                        // Only serials missing from both lists are added, and never a DeviceLink.
                        // For example, an in-range serial 42 that is already saved updates the
                        // saved row and is not added to the nearby list.
                        if (!devicePresent.get()) {
                            // add device if it is not a DeviceLink
                            if (!(controlDevice instanceof DeviceLink)) {
                                nearbyAdapter.addItem(new ControlDeviceDiscoveredDto(controlDevice));
                            }
                        }
                    }
                }

                // Rows whose serial is no longer in the copied set are collected first and removed
                // afterwards, so the adapter's item list is not changed while it is being
                // iterated.
                List<ControlDeviceDiscoveredDto> dtoToRemove = new ArrayList<>();
                for (ControlDeviceDiscoveredDto dtoDevice : nearbyAdapter.getItems()) {
                    boolean found = false;
                    for (ControlDevice controlDevice : inRange) {
                        if (dtoDevice.getItem().getSerial() == controlDevice.getSerial()) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        dtoToRemove.add(dtoDevice);
                    }
                }
                for (ControlDeviceDiscoveredDto dtoDevice : dtoToRemove) {
                    nearbyAdapter.removeItem(dtoDevice);
                }
                nearbyAdapter.notifyDataSetChanged();
                ListViewHelper.setListViewHeightBasedOnChildren(nearbyListView);
            }
        });
    }
}
