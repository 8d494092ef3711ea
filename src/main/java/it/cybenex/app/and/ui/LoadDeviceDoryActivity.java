/*
 * Loads a Dory device while showing a spinner. After a short delay it activates the device through
 * DeviceManager. Failures retry automatically while the inherited mode is below 3, and after that
 * a retry dialog appears. On success it keeps the previous security data, syncs the device clock
 * from network time when the device needs a date, deletes all shares, disconnects, and saves the
 * device locally and on the server. It then opens a next screen chosen by the launch extras and
 * the user type. The cancelled flag makes late activation callbacks be ignored while an error
 * dialog or manual date setup is in progress.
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

import common.android.util.log.Logger;
import common.android.app.ui.helper.DialogHelper;
import common.android.app.ui.helper.UiThreadHelper;
import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.helper.NetworkTimeFetcher;
import it.cybenex.app.and.helper.ShareManager;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.model.SecurityData;
import it.cybenex.app.and.network.NetworkController;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.pairing.SetDeviceDateManualActivity;

import org.joda.time.DateTime;

public class LoadDeviceDoryActivity extends DoryActivity {

    protected static final String TAG = LoadDeviceDoryActivity.class.getSimpleName();

    /**
     * Set from the ext_from_sett extra; openNextScreen checks fromUpgrade first, so fromUpgrade
     * wins when both are true.
     */
    protected boolean fromSettings;
    protected boolean fromUpgrade;
    /**
     * True while the load error dialog is showing and after manual date setup; loadDevice's
     * callbacks do nothing while it is set.
     */
    protected boolean cancelled;
    protected Handler handler;

    /**
     * The retry button clears cancelled and calls loadDevice directly without lowering mode. If
     * mode is already at 3, the next failure brings this dialog straight back with no automatic
     * retries. Any other button finishes the screen.
     */
    protected void showLoadError() {
        cancelled = true;
        DialogHelper.showConfirmDialog(LoadDeviceDoryActivity.this,
                getString(R.string.loaddevice_error),
                getString(R.string.loaddevice_retry),
                getString(R.string.loaddevice_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            cancelled = false;
                            loadDevice();
                        }
                        else {
                            finish();
                        }
                    }
                });
    }

    /**
     * Posts to the UI thread, so it can be called from network callbacks.
     */
    protected void showMessage(final String message) {
        UiThreadHelper.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                TextView messageView = (TextView) findViewById(R.id.message_textview);
                messageView.setText(message);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getControlDevice().getName());
        setContentView(R.layout.activity_load_device_dory);
        fromSettings = getIntent().getBooleanExtra("ext_from_sett", false);
        fromUpgrade = getIntent().getBooleanExtra("ext_from_upgrade", false);
        final View loader = findViewById(R.id.loader_imageview);
        // The loader turns once around its own center every 500 ms and restarts forever.
        Animation anim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.RESTART);
        anim.setDuration(500);
        loader.startAnimation(anim);
        handler = new Handler();
        // Loading starts 350 ms after onCreate instead of at once.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadDevice();
            }
        }, 350);
    }

    /**
     * Back presses are ignored while this screen is shown.
     */
    @Override
    public void onBackPressed() {
        // avoid back pressing
    }

    protected void loadDevice() {
        DeviceManager.getInstance().activateDory(this, getDeviceDory(), new DeviceManager.ResultCallback<Boolean>() {
            @Override
            public void onNeedPairing() {
                DeviceManager.getInstance().showPairingRequired(LoadDeviceDoryActivity.this,
                        getControlDevice());
            }

            @Override
            public void onSuccessDevice(ControlDevice cd, Boolean result) {
                if (!cancelled) {
                    // The returned device takes the security data of the device held until now
                    // before it replaces it. A device that needs a date goes through syncDate
                    // first, and every other device goes straight to verifySecurity.
                    cd.setSecurityData(getControlDevice().getSecurityData());
                    setControlDevice(cd);
                    if (cd.isNeedDate()) {
                        syncDate();
                    }
                    else {
                        verifySecurity();
                    }
                }
            }

            @Override
            public void onError() {
                if (!cancelled) {
                    retryLoad();
                }
            }
        });
    }

    protected void openNextScreen() {
        // The device and its security data are sent to the server with null listeners, so the next
        // screen opens without waiting for either result. Upgrades just finish, and launches from
        // settings open the admin or user details screen by user type. Any other launch opens
        // AddDoryActivity.
        DeviceStore.get().addOrUpdate(this, getDeviceDory());
        NetworkController.get().createUpdateDevice(getDeviceDory(), null);
        NetworkController.get().createUpdateSecurityData(getDeviceDory().getSecurityData(), null);
        if (fromUpgrade) {
            finish();
        } else if (fromSettings) {
            if (getDeviceDory().getSecurityData().getUserType() == SecurityData.UserType.Admin) {
                Intent intent = new Intent(this, DeviceDoryDetailsActivity.class);
                intent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, getDeviceDory());
                startActivity(intent);
            }
            else {
                Intent intent = new Intent(this, DeviceDoryUserDetailsActivity.class);
                intent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, getDeviceDory());
                startActivity(intent);
            }
            finish();
        }
        else {
            Intent intent = new Intent(this, AddDoryActivity.class);
            intent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, getDeviceDory());
            startActivity(intent);
            finish();
        }
    }

    /**
     * Each failure disconnects first. If mode is below 3, it is raised by one and loadDevice runs
     * again 240 ms later. For example, a failure at mode 2 moves it to 3 and retries, and the next
     * failure shows the error dialog. Once cancelled is set, no retry and no dialog happen.
     */
    protected void retryLoad() {
        DeviceManager.getInstance().disconnectDevice();
        if (mode >= 3 || cancelled) {
            if (!cancelled) {
                showLoadError();
            }
        } else {
            ++mode;
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadDevice();
                }
            }, 240);
        }
    }

    protected void verifySecurity() {
        // Only after the share deletion reports onFinished is the device disconnected and the next
        // screen opened.
        ShareManager.deleteAllShares(this, getControlDevice(), new ShareManager.DeleteCallback() {
            @Override
            public void onFinished() {
                DeviceManager.getInstance().disconnectDevice();
                openNextScreen();
            }
        });
    }

    /**
     * The network time is written to the device. A failure either in fetching the time or in
     * setting it falls back to manualDateSetup, and a pairing request is passed to DeviceManager.
     */
    protected void syncDate() {
        showMessage(getString(R.string.loaddevice_loading_date));
        NetworkTimeFetcher.fetchNetworkTime(new NetworkTimeFetcher.TimeCallback() {
            @Override
            public void onTimeReceived(DateTime date) {
                Logger.debug(TAG, "Date from NTP server: " + date.toString());
                DeviceManager.getInstance().setDeviceTime(LoadDeviceDoryActivity.this,
                        getControlDevice(), date, new DeviceManager.ResultCallback<Boolean>() {
                            @Override
                            public void onNeedPairing() {
                                DeviceManager.getInstance().showPairingRequired(
                                        LoadDeviceDoryActivity.this, getControlDevice());
                            }

                            @Override
                            public void onSuccessDevice(ControlDevice cd, Boolean result) {
                                verifySecurity();
                            }

                            @Override
                            public void onError() {
                                manualDateSetup();
                            }
                        });
            }

            @Override
            public void onError() {
                manualDateSetup();
            }
        });
    }

    protected void manualDateSetup() {
        // Setting cancelled makes any pending activation callback do nothing. Admins are sent to
        // set the date by hand, while other users see a message and the screen finishes when it is
        // dismissed.
        cancelled = true;
        if (getControlDevice().getSecurityData().getUserType() == SecurityData.UserType.Admin) {
            Intent intent = new Intent(this, SetDeviceDateManualActivity.class);
            intent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, getControlDevice());
            startActivity(intent);
            finish();
        }
        else {
            DialogHelper.showMessage(this, getString(R.string.loaddevice_date_user_error),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
        }
    }

}
