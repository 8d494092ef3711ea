/*
 * Shows a spinning loader while it activates the device through DeviceManager, then saves the
 * device and moves to the next screen. Control runs from loadDevice to onSuccessDevice, which
 * either sets the device clock from network time (syncDateFromNtp) or goes straight to
 * checkSecurityAndProceed. That step deletes all shares, disconnects and calls openNextScreen,
 * which stores the device and picks the target screen from the intent extras. Load failures go
 * through retryLoadDevice, which re-runs loadDevice after a delay and, once the inherited mode
 * counter reaches 3, shows a retry/cancel dialog. The shared aborted flag makes the load callbacks
 * drop late results after the dialog or a date error has taken over.
 */
package it.cybenex.app.and.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.helper.NetworkTimeFetcher;
import it.cybenex.app.and.helper.ShareManager;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.model.SecurityData;
import it.cybenex.app.and.network.NetworkController;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.pairing.SetDeviceDateManualActivity;
import common.android.util.log.Logger;
import common.android.app.ui.helper.DialogHelper;
import common.android.app.ui.helper.UiThreadHelper;

import org.joda.time.DateTime;

public class LoadDeviceGateActivity extends GateActivity {

    /**
     * Log tag for the network time debug message in syncDateFromNtp.
     */
    protected static final String TAG = LoadDeviceGateActivity.class.getSimpleName();
    /**
     * Set when the error dialog or a date failure takes over; while true, load results and retries
     * are dropped. Only the dialog's retry button clears it again.
     */
    protected boolean aborted;
    /**
     * Read from the ext_from_sett extra; in openNextScreen it sends the user to a details screen
     * instead of AddRemotesActivity.
     */
    protected boolean fromSettings;
    protected Handler handler;
    /**
     * Read from ext_from_upgrade; when true, openNextScreen only finishes, and this check comes
     * before fromSettings.
     */
    protected boolean fromUpgrade;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getControlDevice().getName());
        setContentView(R.layout.activity_load_device_gate);

        fromSettings = getIntent().getBooleanExtra("ext_from_sett", false);
        fromUpgrade = getIntent().getBooleanExtra("ext_from_upgrade", false);

        View loaderImageView = findViewById(R.id.loader_imageview);
        // Turns 0 to 360 degrees about the view's centre (0.5 of its own width and height), one
        // turn every 500 ms, restarting forever.
        Animation anim = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.RESTART);
        anim.setDuration(500);
        loaderImageView.startAnimation(anim);
        handler = new Handler();
        // The first activation starts 350 ms after onCreate, on a Handler bound to the looper of
        // the thread running onCreate.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadDevice();
            }
        }, 350);

    }

    protected void loadDevice() {
        // onError and onSuccessDevice do nothing once aborted is set, while onNeedPairing always
        // hands off to the pairing prompt.
        DeviceManager.getInstance().activateSolo(this, getDeviceSolo(), new DeviceManager.ResultCallback<Boolean>() {
            @Override
            public void onError() {
                if (!aborted) {
                    retryLoadDevice();
                }

            }

            @Override
            public void onNeedPairing() {
                DeviceManager.getInstance().showPairingRequired(LoadDeviceGateActivity.this, getControlDevice());
            }

            @Override
            public void onSuccessDevice(ControlDevice deviceStatus, Boolean result) {
                if (!aborted) {
                    // The returned status takes the security data of the current device before
                    // replacing it, so later user type checks and createUpdateSecurityData still
                    // find that data.
                    deviceStatus.setSecurityData(getControlDevice().getSecurityData());
                    setControlDevice(deviceStatus);
                    // isNeedDate decides whether the device clock must be set from network time
                    // before continuing.
                    if (deviceStatus.isNeedDate()) {
                        syncDateFromNtp();
                    } else {
                        checkSecurityAndProceed();
                    }


                }

            }
        });
    }

    /**
     * Empty override: the back key does nothing here, so the screen is left through the finish
     * calls in this class.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Saves before navigating: first into the local DeviceStore, then device and security data are
     * sent through NetworkController with null callbacks, so their outcome is not awaited.
     */
    protected void openNextScreen() {
        DeviceStore.get().addOrUpdate(this, getDeviceSolo());
        NetworkController.get().createUpdateDevice(getDeviceSolo(), null);
        NetworkController.get().createUpdateSecurityData(getDeviceSolo().getSecurityData(), null);
        // Check order: fromUpgrade just finishes; fromSettings opens the Admin or user details
        // screen by user type; otherwise the flow goes on to AddRemotesActivity. Every branch
        // finishes this activity.
        if (fromUpgrade) {
            finish();
        } else if (fromSettings) {
            if (getDeviceSolo().getSecurityData().getUserType() == SecurityData.UserType.Admin) {
                Intent intent = new Intent(this, DeviceGateDetailsActivity.class);
                intent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, getDeviceSolo());
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, DeviceGateUserDetailsActivity.class);
                intent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, getDeviceSolo());
                startActivity(intent);
            }
            finish();
        } else {
            Intent intent = new Intent(this, AddRemotesActivity.class);
            intent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, getDeviceSolo());
            startActivity(intent);
            finish();
        }
    }

    protected void retryLoadDevice() {
        // Disconnects before deciding, so each new loadDevice attempt starts from a disconnected
        // device.
        DeviceManager.getInstance().disconnectDevice();
        // retry up to three times before asking the user
        if ((mode < 3) && (!aborted)) {
            // mode is the inherited attempt counter. With mode at 0, three failures each schedule
            // loadDevice 240 ms later (mode becomes 1, 2, 3), and the fourth failure shows the
            // dialog.
            mode++;
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadDevice();
                }
            }, 240);
        } else {
            if (!aborted) {
                showErrorDialog();
            }
        }
    }

    protected void showErrorDialog() {
        // aborted is set before the dialog appears so callbacks still in flight are ignored. The
        // positive button clears it and calls loadDevice again; any other button closes the
        // screen.
        aborted = true;
        DialogHelper.showConfirmDialog(this, getString(R.string.loaddevice_error), getString(R.string.loaddevice_retry),
                getString(R.string.loaddevice_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    aborted = false;
                    loadDevice();
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * Navigation waits for onFinished; no other outcome of the deletion is handled here.
     */
    protected void checkSecurityAndProceed() {
        ShareManager.deleteAllShares(this, getControlDevice(), new ShareManager.DeleteCallback() {
            @Override
            public void onFinished() {
                // Disconnect comes before openNextScreen, so the connection is released before the
                // device is saved and the screen changes.
                DeviceManager.getInstance().disconnectDevice();
                openNextScreen();
            }
        });
    }

    /**
     * Safe to call from a callback thread: the text change is posted to the UI thread through
     * UiThreadHelper.
     */
    protected void showMessage(final String msg) {
        UiThreadHelper.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                ((TextView) findViewById(R.id.message_textview)).setText(msg);
            }
        });
    }

    /**
     * Fetches network time and writes it to the device. Success continues to
     * checkSecurityAndProceed. A failure of either the fetch or the write goes to handleDateError,
     * not to the retry loop.
     */
    protected void syncDateFromNtp() {
        showMessage(getString(R.string.loaddevice_loading_date));
        NetworkTimeFetcher.fetchNetworkTime(new NetworkTimeFetcher.TimeCallback() {
            @Override
            public void onTimeReceived(final DateTime networkTime) {
                Logger.debug(TAG, "Date from NTP server: " + networkTime.toString());
                DeviceManager.getInstance().setDeviceTime(LoadDeviceGateActivity.this, getControlDevice(), networkTime, new DeviceManager.ResultCallback<Boolean>() {
                    @Override
                    public void onNeedPairing() {
                        DeviceManager.getInstance().showPairingRequired(LoadDeviceGateActivity.this, getControlDevice());
                    }

                    @Override
                    public void onError() {
                        handleDateError();
                    }

                    @Override
                    public void onSuccessDevice(ControlDevice deviceStatus, Boolean result) {
                        checkSecurityAndProceed();
                    }
                });
            }

            @Override
            public void onError() {
                handleDateError();
            }
        });
    }

    /**
     * Ends loading after a date failure; aborted stops further callbacks. An Admin is sent to
     * SetDeviceDateManualActivity with the current device to set the date by hand. Any other user
     * type sees a message, and the screen closes when it is dismissed.
     */
    protected void handleDateError() {
        aborted = true;
        if (getControlDevice().getSecurityData().getUserType() == SecurityData.UserType.Admin) {
            Intent intent = new Intent(this, SetDeviceDateManualActivity.class);
            intent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, getControlDevice());
            startActivity(intent);
            finish();
        } else {
            DialogHelper.showMessage(this, getString(R.string.loaddevice_date_user_error), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }
    }
}
