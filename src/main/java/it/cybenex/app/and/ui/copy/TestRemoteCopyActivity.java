/*
 * Lets the user test the copied remote. The open control runs openSoloTimed for the current gate,
 * while the done button and the register-manually menu item move on with the remote data. When the
 * device reports that its date is not set, the screen fetches network time, writes it to the
 * device and starts the open again. Errors anywhere in this chain go to retryCopy, which runs
 * startCopy again up to three times before asking the user. The device link is dropped on
 * creation, back is ignored and disconnects leave the screen open.
 */
package it.cybenex.app.and.ui.copy;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import common.android.util.log.Logger;
import common.android.app.ui.helper.DialogHelper;
import common.android.app.ui.helper.UiThreadHelper;

import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.helper.NetworkTimeFetcher;
import it.cybenex.app.and.model.ActionSolo;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.open.R;

import org.joda.time.DateTime;

public class TestRemoteCopyActivity extends BaseCopyActivity {

    protected static final String TAG = TestRemoteCopyActivity.class.getSimpleName();

    /**
     * Assigned through UiThreadHelper by startCopy and syncClockFromNtp; callbacks dismiss
     * whichever dialog the field holds at that moment.
     */
    protected Dialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_test_remote_copy);
        setTitle(getString(R.string.testremotecopy_title));

        // Drops any device link left over from the earlier steps when the screen is created.
        DeviceManager.getInstance().disconnectDevice();

        findViewById(R.id.open_imageview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startCopy();
            }
        });

        findViewById(R.id.test_done_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves on to VerifyCopyActivity, which records the remote on the action, whether
                // or not an open attempt has succeeded.
                launchWithRemoteData(VerifyCopyActivity.class, remoteData);
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.test_remote_copy_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_register_manually) {
            openRegisterManually();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    protected void openRegisterManually() {
        launchWithRemoteData(RegisterManuallyActivity.class, remoteData);
    }

    /**
     * Back is swallowed, so leaving goes through the done button, the register-manually item or a
     * close broadcast.
     */
    @Override
    public void onBackPressed() {
        // No op
    }

    /**
     * Called again by retries and after a clock sync, so each pass shows a new progress dialog and
     * reads the action again.
     */
    protected void startCopy() {

        UiThreadHelper.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                progressDialog = DialogHelper.showProgressDialog(TestRemoteCopyActivity.this, getString(R.string.loading));
            }
        });

        // Get the action from the device
        ActionSolo actionSolo = (ActionSolo) getDeviceSolo().getActions().get(actionGateNum);

        // Remote types 10 and 18 get a 3 s delay
        long timeAfterFirstPath = 0L;
        // The value goes to openSoloTimed as its timeAfterFirstPath argument; every other remote
        // type leaves it at 0.
        if (actionSolo.getRemoteType() == 10 ||
                actionSolo.getRemoteType() == 18) {

            timeAfterFirstPath = 3000L;
        }

        DeviceManager.getInstance().openSoloTimed(this, getDeviceSolo(), actionGateNum, timeAfterFirstPath, new DeviceManager.CloneCallback() {
            @Override
            public void onNeedPairing() {
                if (progressDialog != null)
                    progressDialog.dismiss();

                DeviceManager.getInstance().showPairingRequired(TestRemoteCopyActivity.this, getDeviceSolo());
            }

            // A timed result ends the attempt without a retry; responseCode and result are not
            // used here.
            @Override
            public void onTimeResult(int responseCode, double result) {

                if (progressDialog != null)
                    progressDialog.dismiss();
            }

            // The device has no date, so its clock is set from network time before startCopy runs
            // again.
            @Override
            public void onDateNotSet() {
                if (progressDialog != null)
                    progressDialog.dismiss();

                syncClockFromNtp();
            }

            // A no-match reply only dismisses the progress dialog, leaving the open control
            // available for another attempt.
            @Override
            public void onNoMatch() {
                if (progressDialog != null)
                    progressDialog.dismiss();
            }

            // Only errors, not no-match or timed results, count against retryCount.
            @Override
            public void onError() {
                if (progressDialog != null)
                    progressDialog.dismiss();

                retryCopy();
            }
        });
    }

    /**
     * Chain: fetch network time, write it with setDeviceTime, then call startCopy again. A fetch
     * or write error goes to retryCopy, whose retries call startCopy rather than repeating the
     * sync.
     */
    protected void syncClockFromNtp() {

        UiThreadHelper.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                progressDialog = DialogHelper.showProgressDialog(TestRemoteCopyActivity.this, getString(R.string.actiongate_setting_date));
            }
        });

        NetworkTimeFetcher.fetchNetworkTime(new NetworkTimeFetcher.TimeCallback() {
            @Override
            public void onTimeReceived(DateTime dateTime) {

                Logger.debug(TAG, "Date from NTP server: " + dateTime.toString());

                // A pairing request at this point dismisses the dialog and stops the chain without
                // a retry.
                DeviceManager.getInstance().setDeviceTime(TestRemoteCopyActivity.this, getDeviceSolo(), dateTime, new DeviceManager.ResultCallback<Boolean>() {
                    @Override
                    public void onNeedPairing() {
                        if (progressDialog != null)
                            progressDialog.dismiss();

                        DeviceManager.getInstance().showPairingRequired(TestRemoteCopyActivity.this, getDeviceSolo());
                    }

                    @Override
                    public void onSuccessDevice(ControlDevice result, Boolean bool) {

                        progressDialog.dismiss();

                        // If the device still reports no date, this loops back into
                        // syncClockFromNtp without touching retryCount.
                        startCopy();
                    }

                    @Override
                    public void onError() {

                        progressDialog.dismiss();

                        retryCopy();
                    }
                });

            }

            @Override
            public void onError() {

                progressDialog.dismiss();

                retryCopy();
            }
        });
    }

    /**
     * retryCount values 0, 1 and 2 post startCopy again after 240 ms and raise the count; at 3 the
     * confirm dialog appears instead. This activity has its own count, separate from the scanner
     * steps.
     */
    protected void retryCopy() {

        if (retryCount < 3) {

            retryCount++;

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startCopy();
                }
            }, 240L);

        } else {

            DialogHelper.showConfirmDialog(this,
                    getString(R.string.testremotecopy_error),
                    getString(R.string.testremotecopy_retry),
                    getString(R.string.testremotecopy_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Only the positive button acts. Unlike the scanner dialogs,
                            // cancelling leaves this screen open rather than finishing it.
                            if (which == DialogInterface.BUTTON_POSITIVE)
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        startCopy();
                                    }
                                });
                        }
                    }
            );
        }
    }

    /**
     * Left empty, so a disconnect broadcast only drops the link and keeps the user on this screen.
     */
    @Override
    protected void onDeviceDisconnected() {
        // Do not close
    }
}
