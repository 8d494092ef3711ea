/*
 * Uses a device scan to find the device a received share refers to, then hands it to
 * DevicePairingActivity. The Share arrives in the intent extra, and scan results are matched
 * against its ShareToken's serial. The screen waits for the next button, which shows progress and
 * starts discovery 800 ms later. The first matching result while resumed stops discovery, builds a
 * ControlDevice from the scan data and calls proceedToPairing a second later. onPause and onResume
 * stop and restart an open search, and until the device is stored the menu can reject the share
 * through NetworkController or open support.
 */
package it.cybenex.app.and.ui.pairing;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.helper.DeviceFactory;
import it.cybenex.app.and.helper.PermissionEntry;
import it.cybenex.app.and.helper.PermissionHelper;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.model.SecurityData;
import it.cybenex.app.and.model.Share;
import it.cybenex.app.and.model.ShareToken;
import it.cybenex.app.and.network.NetworkController;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.BaseActivity;
import it.cybenex.app.and.ui.DeviceActivity;
import it.cybenex.app.and.ui.support.RequestSupportActivity;
import common.android.app.ui.helper.DialogHelper;
import common.android.app.ui.helper.UiThreadHelper;

import java.util.ArrayList;
import java.util.List;

public class InsertTokenActivity extends BaseActivity {
    protected static final String logTag = InsertTokenActivity.class.getSimpleName();
    /**
     * Intent key for the serialized Share. Without it, share and shareToken stay null.
     */
    public static String EXTRA_SHARE_DATA = "arg_share_data";

    protected Share share;
    /**
     * Taken from share in onCreate. Scan results must match its serial.
     */
    protected ShareToken shareToken;

    protected boolean isResumed;
    protected Handler handler;
    /**
     * Becomes non-null once a match has been built, after which onResume no longer restarts
     * discovery.
     */
    protected ControlDevice discoveredDevice;
    /**
     * Set only inside the delayed pairing runnable, after proceedToPairing returns. The scan
     * listener checks it to ignore later matches.
     */
    protected boolean pairingStarted;
    /**
     * Set when the next button is pressed. Before that, onResume starts no discovery.
     */
    protected boolean discoveryRequested;
    /**
     * Kept as a field so that onPause can remove just this pending start and leave any pending
     * pairing runnable in place.
     */
    protected final Runnable startDiscoveryRunnable = new Runnable() {
        @Override
        public void run() {
            DeviceManager.getInstance().startDiscovery();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insert_token);
        setTitle(getString(R.string.inserttoken_title));

        lockScreen();

        // set message
        TextView msg = (TextView) findViewById(R.id.msg_textview);
        msg.setText(getString(R.string.inserttoken_message));

        // hide progress
        findViewById(R.id.discovering_progress).setVisibility(View.INVISIBLE);
        // show next
        findViewById(R.id.next_button).setVisibility(View.VISIBLE);

        // get share data
        if (getIntent().hasExtra(EXTRA_SHARE_DATA)) {
            // A value that isn't a Share, or a null one, lands in the catch. There the message's
            // button closes the screen.
            try {
                share = (Share) getIntent().getSerializableExtra(EXTRA_SHARE_DATA);
                shareToken = share.getShareToken();
            } catch (Exception e) {
                DialogHelper.showMessage(this, getString(R.string.inserttoken_wrong_token), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            }
        }

        // The next button, the scan listener and onPause all post to or clear this handler.
        handler = new Handler();
        findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // update ui
                UiThreadHelper.runOnUiThread(InsertTokenActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        // set message
                        ((TextView) findViewById(R.id.msg_textview)).setText(getString(R.string.inserttoken_discovering));
                        // show progress
                        findViewById(R.id.discovering_progress).setVisibility(View.VISIBLE);
                        // hide next
                        findViewById(R.id.next_button).setVisibility(View.GONE);
                    }
                });

                // start discovery
                discoveryRequested = true;
                // Discovery starts 800 ms after the press. If the screen pauses first, onPause
                // removes this runnable and onResume restarts discovery because discoveryRequested
                // is set.
                handler.postDelayed(startDiscoveryRunnable, 800);
            }
        });

        // setup device discovery callback
        DeviceManager.getInstance().setScanListener(new DeviceManager.RangeListener() {
            @Override
            public void onDeviceInRange(int type, String address, int rssi, String name, int serial, boolean canConnect, boolean hasRelationProperty, boolean needsPairing, boolean bindingRequired, int version) {
                Log.d(logTag, "device in range " + rssi + "dBm " + address + ": " + name + ", " + serial + ", " + canConnect + ", " + hasRelationProperty + ", " + version);

                try {
                    // A result counts only while the screen is resumed, before pairing has begun,
                    // and when its serial equals the token's serial.
                    if (isResumed && !pairingStarted && serial == shareToken.getSerial()) {

                        DeviceManager.getInstance().stopDiscovery();

                        // create device from the discovery data
                        discoveredDevice = DeviceFactory.createDevice(type, address, rssi, name, serial, canConnect, hasRelationProperty, needsPairing, version);

                        // proceed to pairing
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                proceedToPairing();
                                pairingStarted = true;
                            }
                        }, 1000);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onOutOfRange(String address) {

            }
        });


    }


    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        getMenuInflater().inflate(R.menu.insert_token_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // if device has already been setup, ignore reject settings...
        ControlDevice pairedDevice = DeviceStore.get().getBySerial(share.getDeviceSerial());
        if (pairedDevice != null) {
            return super.onOptionsItemSelected(item);
        }

        // ... else show reject settings
        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.action_reject_share: {
                confirmRejectShare();
                return true;
            }

            case R.id.action_request_support: {
                openRequestSupport();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    protected void openRequestSupport() {
        Intent intent = new Intent(this, RequestSupportActivity.class);
        startActivity(intent);
    }


    @Override
    protected void onPause() {
        // Only the pending discovery start is removed here. Discovery is stopped, and onResume
        // restarts it while a search is still open.
        isResumed = false;
        handler.removeCallbacks(startDiscoveryRunnable);
        DeviceManager.getInstance().stopDiscovery();
        super.onPause();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 100 is acted on. On denial, the message's button asks again, until
        // both location permissions are granted or the screen is left.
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

        // restart discovery stopped by onPause
        if (discoveryRequested && discoveredDevice == null) {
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
     * Returns true when fine and coarse location are both granted. Otherwise it starts the system
     * request, answered in onRequestPermissionsResult, and returns false.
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


    /**
     * The progress dialog is dismissed on both outcomes. An error keeps the screen open for
     * another try, while success closes it once the message is acknowledged.
     */
    protected void rejectShare() {
        final Dialog dialog = DialogHelper.showProgressDialog(this, getString(R.string.inserttoken_reject_loading));
        NetworkController.get().rejectShare(share.getId(), new NetworkController.OnNetworkListener() {
            @Override
            public void onError() {
                dialog.dismiss();
                DialogHelper.showMessage(InsertTokenActivity.this, getString(R.string.inserttoken_reject_error), null);
            }

            @Override
            public void onSuccess() {
                dialog.dismiss();
                DialogHelper.showMessage(InsertTokenActivity.this, getString(R.string.inserttoken_reject_completed), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            }
        });
    }

    protected void confirmRejectShare() {
        // Only the confirm button sends the rejection, which goes out for share.getId().
        DialogHelper.showConfirmDialog(this,
                getString(R.string.inserttoken_reject_share_msg),
                getString(R.string.inserttoken_reject_share_confirm),
                getString(R.string.inserttoken_reject_share_undo),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The undo button does nothing.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            rejectShare();         // ok
                        }
                    }
                });
    }


    /**
     * The outcome depends on what the store holds for the token's serial. Nothing stored leads to
     * plain share pairing. A device stored as Admin gets a message and the screen closes without
     * pairing. Any other stored device, including one without security data, is paired with
     * EXTRA_UPDATE_TOKEN. Both pairing paths pass the freshly discovered device and finish this
     * screen.
     */
    protected void proceedToPairing() {
        // start pairing wizard
        ControlDevice pairedDevice = DeviceStore.get().getBySerial(shareToken.getSerial());
        if (pairedDevice == null) {
            // start pairing with the share
            Intent intent = new Intent(this, DevicePairingActivity.class);
            intent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, discoveredDevice);
            intent.putExtra(DevicePairingActivity.EXTRA_SHARE_DATA, share);
            startActivity(intent);
            finish();
        } else {
            // check if already admin
            if (pairedDevice.getSecurityData() != null && pairedDevice.getSecurityData().getUserType() == SecurityData.UserType.Admin) {
                // device already paired as admin
                DialogHelper.showMessage(this, getString(R.string.inserttoken_already_admin), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            } else {
                // launch pairing by add share admin
                Intent intent = new Intent(this, DevicePairingActivity.class);
                intent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, discoveredDevice);
                intent.putExtra(DevicePairingActivity.EXTRA_UPDATE_TOKEN, true);
                intent.putExtra(DevicePairingActivity.EXTRA_SHARE_DATA, share);
                startActivity(intent);
                finish();
            }
        }
    }
}
