/*
 * Finds the Bluetooth address of a device already known by serial. The ControlDevice passed in the
 * intent extra is compared with each scan result, and the first match while the screen is resumed
 * stops discovery, saves the address through DeviceStore and closes the screen. Discovery starts
 * 1.2 s after creation. onPause stops it and onResume restarts it, with discoveryPaused carrying
 * that state across. Each resume also checks the Bluetooth service and the location permissions,
 * and the undo button cancels pending work and leaves.
 */
package it.cybenex.app.and.ui.pairing;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.helper.PermissionEntry;
import it.cybenex.app.and.helper.PermissionHelper;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.BaseActivity;
import common.android.app.ui.helper.DialogHelper;

import java.util.ArrayList;
import java.util.List;

public class GetDeviceAddressActivity extends BaseActivity {
    protected static final String logTag = GetDeviceAddressActivity.class.getSimpleName();
    /**
     * Intent key for the serialized ControlDevice. The extra must be present, since onCreate reads
     * the device's name right away.
     */
    public static String EXTRA_DEVICE_DATA = "arg_device_data";

    protected ControlDevice device;
    protected Handler handler;
    /**
     * True between onResume and onPause. Scan matches are ignored while it is false, so a result
     * arriving while another screen is in front doesn't finish this one.
     */
    protected boolean isResumed;
    /**
     * Set by onPause so that onResume restarts the discovery it stopped. It is false on the first
     * resume, when the delayed start from onCreate covers discovery instead.
     */
    protected boolean discoveryPaused;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_device_address);

        lockScreen();

        device = (ControlDevice) getIntent().getSerializableExtra(EXTRA_DEVICE_DATA);
        setTitle(device.getName());

        handler = new Handler();
        // Discovery begins 1200 ms after creation, not at once. onPause and the undo button drop
        // this pending start through removeCallbacksAndMessages(null).
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DeviceManager.getInstance().startDiscovery();
            }
        }, 1200);

        // Results are matched on serial only, and the address stored is whatever the matching
        // result carried.
        DeviceManager.getInstance().setScanListener(new DeviceManager.RangeListener() {
            @Override
            public void onDeviceInRange(int deviceType, String address, int rssi, String name, int serial, boolean hasAddress, boolean hasReservationProperty, boolean hasReservationStatus, boolean hasSecurityFunction, int pairingKeyCrc) {
                Log.d(logTag, "device in range " + rssi + "dBm " + address + ": " + name + ", " + serial + ", " + hasAddress + ", " + hasReservationProperty + ", " + pairingKeyCrc);
                try {
                    // Both conditions are needed: the serial picks the device, and isResumed keeps
                    // a late result from acting after onPause.
                    if (isResumed && serial == device.getSerial()) {

                        DeviceManager.getInstance().stopDiscovery();
                        device.setAddress(address);

                        // The device is written back with its new address before the screen
                        // closes, so the address is saved even though nothing is returned to the
                        // caller.
                        DeviceStore.get().addOrUpdate(GetDeviceAddressActivity.this, device);

                        finish();                                    // exit
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onOutOfRange(String address) {

            }
        });


        findViewById(R.id.undo_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // go back
                handler.removeCallbacksAndMessages(null);
                DeviceManager.getInstance().stopDiscovery();
                finish();
            }
        });

    }


    @Override
    protected void onPause() {
        isResumed = false;
        discoveryPaused = true;
        // This also drops the delayed first start if the screen pauses within 1200 ms. onResume
        // then starts discovery itself, because discoveryPaused is set.
        handler.removeCallbacksAndMessages(null);
        DeviceManager.getInstance().stopDiscovery();
        super.onPause();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 100 is acted on. On denial, the message's button calls
        // requestLocationPermissions again, so the user is asked until both permissions are
        // granted or the screen is left.
        if (requestCode == 100) {
            // check permissions status
            if (!PermissionHelper.allGranted(grantResults)) {
                // permission error message
                DialogHelper.showMessage(this, getString(R.string.main_permissions_error),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestLocationPermissions();
                            }
                        });
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
        // This runs before the Bluetooth and permission checks, so discovery restarts even if one
        // of those checks then prompts the user.
        if (discoveryPaused) {
            discoveryPaused = false;
            DeviceManager.getInstance().startDiscovery();
        }

        // ensure bluetooth ready
        if (DeviceManager.getInstance().isServiceReady()) {

            // check location permissions
            requestLocationPermissions();

        } else {

            // request bluetooth enable
            DeviceManager.getInstance().requestBluetoothEnable(this);
        }

    }

    /**
     * Returns true when fine and coarse location are both already granted. Otherwise it starts the
     * system request, whose answer reaches onRequestPermissionsResult, and returns false.
     */
    protected boolean requestLocationPermissions() {
        // permissions entry
        List<PermissionEntry> permissions = new ArrayList<>();
        permissions.add(new PermissionEntry(Manifest.permission.ACCESS_FINE_LOCATION, getString(R.string.main_permission_position)));
        permissions.add(new PermissionEntry(Manifest.permission.ACCESS_COARSE_LOCATION, getString(R.string.main_permission_position)));

        // check permissions
        if (PermissionHelper.hasAllPermissions(this, permissions)) {
            return true;
        } else {
            // request permissions
            PermissionHelper.requestPermissions(this, permissions);
            return false;
        }
    }
}
