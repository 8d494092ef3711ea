/*
 * Shows two lists: the user's stored devices, with share links that match no stored device added
 * as placeholder rows, and devices found nearby by DeviceManager discovery. A tap routes the
 * device to pairing, loading or details screens. onResume rebuilds the stored list, starts
 * discovery only when the service is ready and location permissions are held, and installs scan
 * callbacks that add and drop entries in nearbyDevices under devicesLock. A task on the main
 * looper runs every 800 ms while active is true. It copies that set and merges it into both
 * adapters, flagging stored devices as near when a scanned serial matches. onPause clears active,
 * stops discovery and cancels the pending task.
 */
package it.cybenex.app.and.ui;

import android.Manifest;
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
import it.cybenex.app.and.db.ShareDeviceLinkStore;
import it.cybenex.app.and.helper.DeviceFactory;
import it.cybenex.app.and.helper.ListViewHelper;
import it.cybenex.app.and.helper.PermissionEntry;
import it.cybenex.app.and.helper.PermissionHelper;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.model.DeviceDory;
import it.cybenex.app.and.model.DeviceSolo;
import it.cybenex.app.and.model.DeviceType;
import it.cybenex.app.and.model.SecurityData;
import it.cybenex.app.and.model.link.DeviceLink;
import it.cybenex.app.and.model.link.FakeShareDeviceLink;
import it.cybenex.app.and.model.link.ShareDeviceLink;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.dto.ControlDeviceDiscoveredDto;
import it.cybenex.app.and.ui.pairing.InsertPinActivity;
import it.cybenex.app.and.ui.pairing.SetPinActivity;
import it.cybenex.app.and.ui.support.RequestSupportActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class SelectDeviceActivity extends BaseActivity {

    protected static final String logTag = SelectDeviceActivity.class.getSimpleName();

    protected ListView myDevicesListView;
    protected ObjectListAdapter<ControlDevice, ControlDeviceDiscoveredDto> myDevicesAdapter;

    protected ListView nearbyListView;
    protected ObjectListAdapter<ControlDevice, ControlDeviceDiscoveredDto> nearbyAdapter;

    /**
     * Filled and emptied by the scan callbacks and read by the refresh task; each access to it in
     * this class holds devicesLock.
     */
    protected Set<ControlDevice> nearbyDevices = new HashSet<>();
    protected Object devicesLock = new Object();

    /**
     * True from onResume until onPause; the refresh task posts itself again only while this is
     * set.
     */
    protected boolean active;
    /**
     * Replaced by each scheduleRefresh call and null before the first one; cancelRefresh runs
     * before that first assignment and its catch absorbs the resulting exception.
     */
    protected Handler handler;
    // periodically refreshes the lists while the activity is active
    protected Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // Checking the flag here ends the chain: a task that fires after onPause finds it
            // false and posts nothing more.
            if (active) {
                refreshDeviceLists();
                scheduleRefresh();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_device);
        setTitle(R.string.selectdevice_title);

        lockScreen();

        getIntent().getBooleanExtra("ext_from_sett", false);

        nearbyListView = (ListView) findViewById(R.id.nearby_devices_listview);
        nearbyAdapter = new ObjectListAdapter<ControlDevice, ControlDeviceDiscoveredDto>(this);
        nearbyListView.setAdapter(nearbyAdapter);
        nearbyListView.setEmptyView(findViewById(R.id.no_nearby_devices_textview));

        myDevicesListView = (ListView) findViewById(R.id.my_devices_listview);
        myDevicesAdapter = new ObjectListAdapter<ControlDevice, ControlDeviceDiscoveredDto>(this);
        myDevicesListView.setEmptyView(findViewById(R.id.no_my_devices_textview));
        myDevicesListView.setAdapter(myDevicesAdapter);

        // Tapping a nearby device starts pairing, and every pairing path in openPinActivity
        // finishes this activity.
        nearbyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = nearbyAdapter.getItem(position);
                ControlDevice controlDevice = ((ControlDeviceDiscoveredDto) item).getItem();

                openPinActivity(controlDevice);
            }
        });

        myDevicesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = myDevicesAdapter.getItem(position);
                ControlDeviceDiscoveredDto dtoItem = (ControlDeviceDiscoveredDto) item;
                ControlDevice controlDevice = dtoItem.getItem();

                // The near flag is set by the last refresh. A stored device in range goes through
                // openLoadActivity; one out of range opens its details screen directly.
                if (dtoItem.isNear()) {
                    openLoadActivity(controlDevice);
                } else {
                    openDeviceDetails(controlDevice);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.select_device_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_request_support) {
            openRequestSupport();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Cleared before anything else so that a refresh task already queued does nothing and does
        // not post again.
        active = false;
        DeviceManager.getInstance().stopDiscovery();
        cancelRefresh();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 100 is handled. If any permission in that request was refused, closing
        // the message asks for location permissions again, so the prompt repeats until they are
        // granted or the user leaves.
        if (requestCode == 100 && !PermissionHelper.allGranted(grantResults)) {
            DialogHelper.showMessage(this, getString(R.string.main_permissions_error), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestLocationPermissions();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.active = true;

        // The store is initialised on every resume, before it is read below.
        DeviceStore.init(getApplicationContext());
        // With no stored devices and no share links, the whole my-devices section, including its
        // empty-view text, is hidden instead of showing an empty message.
        if (DeviceStore.get().getDevices().isEmpty() && ShareDeviceLinkStore.get().getSharesDeviceLink().isEmpty()) {
            myDevicesAdapter.clearItems();
            myDevicesAdapter.refresh(this);

            ListViewHelper.resetHeight(this, myDevicesListView);

            findViewById(R.id.my_devices_listview).setVisibility(View.GONE);
            findViewById(R.id.my_devices_textview).setVisibility(View.GONE);
            findViewById(R.id.no_my_devices_textview).setVisibility(View.GONE);
        } else {
            findViewById(R.id.my_devices_listview).setVisibility(View.VISIBLE);
            findViewById(R.id.my_devices_textview).setVisibility(View.VISIBLE);
            findViewById(R.id.no_my_devices_textview).setVisibility(View.VISIBLE);

            // The list is rebuilt from the stores on every resume, so devices removed elsewhere do
            // not linger.
            myDevicesAdapter.clearItems();
            for (ControlDevice controlDevice : DeviceStore.get().getDevices()) {
                myDevicesAdapter.addItem(new ControlDeviceDiscoveredDto(controlDevice));
            }
            // Each share link whose device serial matches no stored device becomes a
            // FakeShareDeviceLink row that carries the link, so openDeviceDetails can later open
            // it. For example, a link for serial 42 with no stored device 42 adds one extra row; a
            // link for a stored serial adds nothing.
            for (ShareDeviceLink shareDeviceLink : ShareDeviceLinkStore.get().getSharesDeviceLink()) {
                boolean found = false;
                for (ControlDevice controlDevice : DeviceStore.get().getDevices()) {
                    if (controlDevice.getSerial() == shareDeviceLink.getDeviceSerial()) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    FakeShareDeviceLink fakeShareDeviceLink = new FakeShareDeviceLink();
                    fakeShareDeviceLink.setName(shareDeviceLink.getName());
                    fakeShareDeviceLink.setSerial(shareDeviceLink.getDeviceSerial());
                    fakeShareDeviceLink.setDeviceType(DeviceType.FakeShareDeviceLink);
                    fakeShareDeviceLink.setShareDeviceLink(shareDeviceLink);
                    myDevicesAdapter.addItem(new ControlDeviceDiscoveredDto(fakeShareDeviceLink));
                }
            }

            myDevicesAdapter.refresh(this);
        }

        // The nearby list starts empty on each resume. nearbyDevices is not cleared here, so
        // entries kept from before a pause reappear at the first refresh.
        nearbyAdapter.clearItems();
        nearbyAdapter.refresh(this);

        // Both list heights are recomputed after their contents were reset above.
        ListViewHelper.setListViewHeightBasedOnChildren(myDevicesListView);
        ListViewHelper.setListViewHeightBasedOnChildren(nearbyListView);

        // When permissions are missing, requestLocationPermissions asks for them and discovery is
        // not started in this call. When the service is not ready, Bluetooth enabling is requested
        // instead. In both cases discovery starts only on a later onResume.
        if (DeviceManager.getInstance().isServiceReady()) {
            if (requestLocationPermissions()) {
                DeviceManager.getInstance().startDiscovery();
            }
        } else {
            DeviceManager.getInstance().requestBluetoothEnable(this);
        }

        // The listener is installed again on every resume, so it always points to this activity's
        // set and lock.
        DeviceManager.getInstance().setScanListener(new DeviceManager.RangeListener() {
            @Override
            public void onOutOfRange(final String address) {
                Log.d(logTag, "device out of range " + address);
                // The loop stops right after the removal. Iterating on over a HashSet changed by
                // remove() would throw ConcurrentModificationException.
                synchronized (devicesLock) {
                    for (ControlDevice cd : nearbyDevices) {
                        if (cd.getAddress().equalsIgnoreCase(address)) {
                            nearbyDevices.remove(cd);
                            break;
                        }
                    }
                }
            }

            @Override
            public void onDeviceInRange(int rawDeviceType, String address, int signal, String name, int serial, boolean needPin, boolean needDate, boolean needBoot, boolean isAdmin, int version) {
                Log.d(logTag, "device in range " + signal + "dBm " + address + ": " + name + ", " + serial + ", " + needPin + ", " + needDate + ", " + version);
                // Readings at or below -85 dBm are ignored, so a device reported at -90 never
                // enters the set while one at -70 does. An entry already added stays until
                // onOutOfRange removes it, even if its signal weakens.
                if (signal > -85) {
                    synchronized (devicesLock) {
                        // When the factory returns null, nothing is added for this reading.
                        ControlDevice newDevice = DeviceFactory.createDevice(rawDeviceType, address, signal, name, serial, needPin, needDate, needBoot, version);
                        if (newDevice != null) {
                            nearbyDevices.add(newDevice);
                        }
                    }
                }
            }
        });

        // The first refresh runs 800 ms after resume.
        scheduleRefresh();
    }

    protected void openLoadActivity(ControlDevice selectedControlDevice) {
        // Discovery is stopped before leaving this screen so the scan does not keep running behind
        // the next one.
        DeviceManager.getInstance().stopDiscovery();
        // isAdmin is true when any entry in the my-devices list has the selected device's address,
        // compared case-insensitively. The only caller passes an item from that same list, so the
        // device matches its own entry and isAdmin is false only when its address is null.
        boolean isAdmin = false;
        for (ControlDeviceDiscoveredDto controlDeviceDiscoveredDto : myDevicesAdapter.getItems()) {
            if (controlDeviceDiscoveredDto.getItem().getAddress() != null &&
                    controlDeviceDiscoveredDto.getItem().getAddress().equalsIgnoreCase(selectedControlDevice.getAddress())) {
                isAdmin = true;
                break;
            }
        }
        // With a match, Dory, Solo and Link devices each open their own load screen with
        // ext_from_sett set and return.
        if (selectedControlDevice instanceof DeviceDory) {
            DeviceDory deviceDory = (DeviceDory) selectedControlDevice;
            if (isAdmin) {
                Intent loadIntent = new Intent(this, LoadDeviceDoryActivity.class);
                loadIntent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, deviceDory);
                loadIntent.putExtra("ext_from_sett", true);
                startActivity(loadIntent);
                return;
            }
        } else if (selectedControlDevice instanceof DeviceSolo) {
            DeviceSolo deviceSolo = (DeviceSolo) selectedControlDevice;
            if (isAdmin) {
                Intent loadIntent = new Intent(this, LoadDeviceGateActivity.class);
                loadIntent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, deviceSolo);
                loadIntent.putExtra("ext_from_sett", true);
                startActivity(loadIntent);
                return;
            }
        } else if (selectedControlDevice instanceof DeviceLink) {
            DeviceLink deviceLink = (DeviceLink) selectedControlDevice;
            if (isAdmin) {
                Intent loadIntent = new Intent(this, LoadDeviceLinkActivity.class);
                loadIntent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, deviceLink);
                loadIntent.putExtra("ext_from_sett", true);
                startActivity(loadIntent);
                return;
            }
        }
        // Reached for any other device type, or when no address matched.
        openDeviceDetails(selectedControlDevice);
    }

    protected void openPinActivity(ControlDevice selectedControlDevice) {
        DeviceManager.getInstance().stopDiscovery();

        // Each of the three types opens SetPinActivity when its needPin flag is set and
        // InsertPinActivity otherwise, and this activity then finishes. Any other type only has
        // discovery stopped.
        if (selectedControlDevice instanceof DeviceDory) {
            DeviceDory deviceDory = (DeviceDory) selectedControlDevice;
            if (deviceDory.isNeedPin()) {
                Intent setPinIntent = new Intent(this, SetPinActivity.class);
                setPinIntent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, deviceDory);
                startActivity(setPinIntent);
                finish();
                return;
            } else {
                Intent insertPinIntent = new Intent(this, InsertPinActivity.class);
                insertPinIntent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, deviceDory);
                startActivity(insertPinIntent);
                finish();
                return;
            }
        } else if (selectedControlDevice instanceof DeviceSolo) {
            DeviceSolo deviceSolo = (DeviceSolo) selectedControlDevice;
            if (deviceSolo.isNeedPin()) {
                Intent setPinIntent = new Intent(this, SetPinActivity.class);
                setPinIntent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, deviceSolo);
                startActivity(setPinIntent);
                finish();
                return;
            } else {
                Intent insertPinIntent = new Intent(this, InsertPinActivity.class);
                insertPinIntent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, deviceSolo);
                startActivity(insertPinIntent);
                finish();
                return;
            }
        } else if (selectedControlDevice instanceof DeviceLink) {
            DeviceLink deviceLink = (DeviceLink) selectedControlDevice;
            if (deviceLink.isNeedPin()) {
                Intent setPinIntent = new Intent(this, SetPinActivity.class);
                setPinIntent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, deviceLink);
                startActivity(setPinIntent);
                finish();
                return;
            } else {
                Intent insertPinIntent = new Intent(this, InsertPinActivity.class);
                insertPinIntent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, deviceLink);
                startActivity(insertPinIntent);
                finish();
                return;
            }
        }
    }

    protected void openRequestSupport() {
        Intent intent = new Intent(this, RequestSupportActivity.class);
        startActivity(intent);
    }

    protected void openDeviceDetails(ControlDevice selectedControlDevice) {
        DeviceManager.getInstance().stopDiscovery();
        // Dory and Solo devices open the admin or the user details screen depending on the user
        // type in their SecurityData, which must be non-null here because it is dereferenced. A
        // DeviceLink opens its details screen.
        if (selectedControlDevice instanceof DeviceDory) {
            DeviceDory deviceDory = (DeviceDory) selectedControlDevice;
            if (deviceDory.getSecurityData().getUserType() == SecurityData.UserType.Admin) {
                Intent intent = new Intent(this, DeviceDoryDetailsActivity.class);
                intent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, deviceDory);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, DeviceDoryUserDetailsActivity.class);
                intent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, deviceDory);
                startActivity(intent);
            }
        } else if (selectedControlDevice instanceof DeviceSolo) {
            DeviceSolo deviceSolo = (DeviceSolo) selectedControlDevice;
            if (deviceSolo.getSecurityData().getUserType() == SecurityData.UserType.Admin) {
                Intent intent = new Intent(this, DeviceGateDetailsActivity.class);
                intent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, deviceSolo);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, DeviceGateUserDetailsActivity.class);
                intent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, deviceSolo);
                startActivity(intent);
            }
        } else if (selectedControlDevice instanceof DeviceLink) {
            DeviceLink deviceLink = (DeviceLink) selectedControlDevice;
            Intent intent = new Intent(this, DeviceLinkDetailsActivity.class);
            intent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, deviceLink);
            startActivity(intent);
        } else if (selectedControlDevice instanceof FakeShareDeviceLink) {
            // A placeholder row passes only the share link it wraps, under SHARE_LINK_EXTRA, not
            // the device object.
            FakeShareDeviceLink deviceLink = (FakeShareDeviceLink) selectedControlDevice;
            Intent intent = new Intent(this, DeviceLinkUserDetailsActivity.class);
            intent.putExtra(DeviceLinkUserDetailsActivity.SHARE_LINK_EXTRA, deviceLink.getShareDeviceLink());
            startActivity(intent);
        }
    }

    protected void scheduleRefresh() {
        // A pending run is removed first, so at most one refresh task is queued when the new one
        // is posted on the main looper.
        cancelRefresh();
        try {
            handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(refreshTask, 800L);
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

    // refreshes nearby and my-devices lists
    protected synchronized void refreshDeviceLists() {
        // The synchronized modifier guards only the posting. The merge itself runs later on the UI
        // thread, where the adapters are changed.
        UiThreadHelper.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                List<ControlDevice> currentNearby;
                synchronized (devicesLock) {
                    // The set is copied under the lock so scan callbacks can keep changing it
                    // while the copy is walked.
                    currentNearby = new ArrayList<>(nearbyDevices);
                }

                // clear near flags, they are set again below for devices still in range
                for (ControlDeviceDiscoveredDto myDevice : myDevicesAdapter.getItems()) {
                    // The near flags are cleared on every pass; only stored devices still in the
                    // snapshot get the flag back below.
                    myDevice.setNear(false);
                }

                // update nearby devices
                for (ControlDevice currentDevice : currentNearby) {
                    if (currentDevice != null) {
                        // Starts false; it is used only as a flag within this iteration.
                        AtomicBoolean found = new AtomicBoolean();

                        // mark stored devices with the same serial as near
                        for (ControlDeviceDiscoveredDto newDevice : myDevicesAdapter.getItems()) {
                            // Share-link placeholder rows are never marked near, so tapping one
                            // always opens details. A match also copies the scan's needDate value
                            // onto the stored device and sets found, which keeps the device out of
                            // the nearby list. For example, stored serial 7 plus a scan hit for
                            // serial 7 turns the stored row near and adds no nearby row.
                            if (newDevice.getItem().getSerial() == currentDevice.getSerial() &&
                                    !(newDevice.getItem() instanceof FakeShareDeviceLink)) {
                                newDevice.getItem().setNeedDate(currentDevice.isNeedDate());
                                newDevice.setNear(true);
                                found.set(true);
                                break;
                            }
                        }

                        // check whether the device is already listed as nearby
                        for (ControlDeviceDiscoveredDto newDevice : nearbyAdapter.getItems()) {
                            // A device already shown as nearby is not added twice; rows are
                            // matched by serial only.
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
                    for (ControlDevice currentDevice : currentNearby) {
                        // A nearby row whose serial is no longer in the snapshot is queued for
                        // removal.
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
                    // Rows are removed after the scan of getItems() finishes, not during it, so
                    // the list being iterated is never changed mid-loop.
                    nearbyAdapter.removeItem(listItem);
                }

                nearbyAdapter.notifyDataSetChanged();

                // The height is recomputed because rows may have been added or removed.
                ListViewHelper.setListViewHeightBasedOnChildren(nearbyListView);
            }
        });
    }

    /**
     * Returns true only when fine and coarse location are both already granted. Otherwise it asks
     * PermissionHelper to request them and returns false, so the caller skips discovery for now.
     */
    protected boolean requestLocationPermissions() {
        List<PermissionEntry> permissions = new ArrayList<>();

        permissions.add(new PermissionEntry(Manifest.permission.ACCESS_FINE_LOCATION, getString(R.string.main_permission_position)));
        permissions.add(new PermissionEntry(Manifest.permission.ACCESS_COARSE_LOCATION, getString(R.string.main_permission_position)));

        if (PermissionHelper.hasAllPermissions(this, permissions)) {
            return true;
        }

        PermissionHelper.requestPermissions(this, permissions);
        return false;
    }
}
