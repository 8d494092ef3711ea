/*
 * Fetches the current time from a network time source, writes it to the device and then opens the
 * gate loader. Each onResume schedules syncDateFromNtp after 150 ms. If writing to the device
 * fails, retrySetDate disconnects and schedules another sync while the inherited mode counter is
 * below 3, and shows a retry dialog once it reaches 3. If the network time cannot be fetched,
 * handleUserError either asks the user to retry or, for an admin, opens the manual date screen.
 * The stopped flag is cleared at the start of each sync and halts the retry loop once an error
 * path has taken over.
 */
package it.cybenex.app.and.ui.pairing;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import common.android.util.log.Logger;
import common.android.app.ui.helper.DialogHelper;

import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.helper.NetworkTimeFetcher;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.model.SecurityData;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.LoadDeviceGateActivity;
import it.cybenex.app.and.ui.DeviceActivity;

import org.joda.time.DateTime;

public class SetDeviceDateActivity extends DeviceActivity {

    protected static final String TAG = SetDeviceDateActivity.class.getSimpleName();

    protected Handler handler;


    /**
     * Set by both error paths and cleared by syncDateFromNtp. While it is true, retrySetDate
     * neither schedules another attempt nor opens a second error dialog.
     */
    protected boolean stopped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_device_date);

        setTitle(getString(R.string.setdevicedate_title));

        View progressBar = findViewById(R.id.loader_imageview);

        // Spins the loader image about its own center, one full turn every 500 ms, repeating
        // without end.
        Animation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setRepeatMode(Animation.RESTART);
        rotateAnimation.setDuration(500);
        progressBar.startAnimation(rotateAnimation);

        handler = new Handler();


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from the manual date screen also starts a fresh
        // sync.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                syncDateFromNtp();
            }
        }, 150);
    }

    protected void openLoadDeviceGate() {
        Intent gateIntent = new Intent(this, LoadDeviceGateActivity.class);
        gateIntent.putExtra(ARG_CONTROL_DEVICE, getControlDevice());
        // The value false marks that the gate loader was not reached from settings. The manual
        // screen passes true for the same key.
        gateIntent.putExtra("ext_from_sett", false);
        startActivity(gateIntent);
        finish();
    }

    protected void retrySetDate() {
        // The device connection is dropped before every retry and before the error dialog.
        DeviceManager.getInstance().disconnectDevice();
        // If mode starts at 0, the first three failures each raise it (0 to 1, 1 to 2, 2 to 3) and
        // retry after 240 ms. The fourth failure, at mode 3, shows the error dialog, which makes
        // four attempts in all.
        if(mode < 3 && !stopped) {
            mode++;
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    syncDateFromNtp();
                }
            }, 240);
        } else {
            if(!stopped) {
                showCommunicationError();
            }
        }
    }

    protected void syncDateFromNtp() {
        // Clearing the flag here lets the retry loop run again for syncs started from onResume or
        // from either retry dialog.
        stopped = false;


        NetworkTimeFetcher.fetchNetworkTime(new NetworkTimeFetcher.TimeCallback() {
            @Override
            public void onTimeReceived(DateTime date) {
                Logger.debug(TAG, "Date from NTP server: " + date.toString());
                DeviceManager.getInstance().setDeviceTime(SetDeviceDateActivity.this, getControlDevice(), date, new DeviceManager.ResultCallback<Boolean>() {
                    @Override
                    public void onSuccessDevice(ControlDevice device, Boolean result) {
                        openLoadDeviceGate();
                    }

                    @Override
                    public void onNeedPairing() {
                        DeviceManager.getInstance().showPairingRequired(SetDeviceDateActivity.this, getControlDevice());
                    }

                    @Override
                    public void onError() {
                        retrySetDate();
                    }
                });
            }

            @Override
            public void onError() {
                handleUserError();
            }
        });
    }

    protected void handleUserError() {
        stopped = true;
        // A user with no security data, or whose type is not Admin, can only retry or leave. An
        // Admin is sent to set the date by hand instead.
        if(getControlDevice().getSecurityData() == null || getControlDevice().getSecurityData().getUserType() != SecurityData.UserType.Admin) {
            DialogHelper.showConfirmDialog(this, getString(R.string.setdevicedate_user_error), getString(R.string.setdevicedate_retry),
                    getString(R.string.setdevicedate_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(which == DialogInterface.BUTTON_POSITIVE) {
                                syncDateFromNtp();
                            } else {
                                finish();
                            }
                        }
                    });
        } else {
            // This activity is not finished here, so returning from the manual screen resumes it,
            // and onResume schedules another network sync.
            Intent setManualIntent = new Intent(this, SetDeviceDateManualActivity.class);
            setManualIntent.putExtra(ARG_CONTROL_DEVICE, getControlDevice());
            startActivity(setManualIntent);
        }
    }

    protected void showCommunicationError() {
        stopped = true;
        DialogHelper.showConfirmDialog(this, getString(R.string.setdevicedate_communication_error), getString(R.string.setdevicedate_retry), getString(R.string.setdevicedate_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(which == DialogInterface.BUTTON_POSITIVE) {
                            // Resetting mode gives the user's retry a full new round of attempts.
                            mode = 0;
                            syncDateFromNtp();
                        } else {
                            finish();
                        }
                    }
                });

    }

}
