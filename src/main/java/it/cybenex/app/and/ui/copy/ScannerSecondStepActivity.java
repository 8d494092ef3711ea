/*
 * Second scanner step: the next control calls startSoloAls for the current gate, and the undo
 * control resends the solo command. A true result advances to RemoteNameActivity with the remote
 * data. A false result, or any success of the resend, opens the copy error screen with code 7.
 * Failures retry the same call through retryOrShowError, which works like the first step's but
 * uses SecondStepRetryListener and this step's dialog strings.
 */
package it.cybenex.app.and.ui.copy;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import common.android.app.ui.helper.DialogHelper;

import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.open.R;

public class ScannerSecondStepActivity extends BaseCopyActivity {

    protected Dialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scanner_second_step);
        setTitle(getString(R.string.scannerfirststep_title));

        findViewById(R.id.next_imageview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pairDevice();
            }
        });

        findViewById(R.id.undo_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rescanDevice();
            }
        });
    }


    /**
     * onError passes true, so both automatic and dialog retries repeat startSoloAls, not the
     * resend.
     */
    protected void pairDevice() {
        DeviceManager.getInstance().startSoloAls(this, getDeviceSolo(), actionGateNum, new DeviceManager.ResultCallback<Boolean>() {

            @Override
            public void onNeedPairing() {
                DeviceManager.getInstance().showPairingRequired(ScannerSecondStepActivity.this, getDeviceSolo());
            }

            @Override
            public void onSuccessDevice(ControlDevice result, Boolean resultBool) {

                if (resultBool) {
                    goToRemoteName();
                } else {
                    showCopyError(7);
                }
            }

            @Override
            public void onError() {

                if (progressDialog != null)
                    progressDialog.dismiss();

                retryOrShowError(true);
            }
        });
    }

    /**
     * Shares retryCount with pairDevice, so failures of either call use up the same three
     * automatic retries.
     */
    protected void rescanDevice() {
        DeviceManager.getInstance().sendSoloCommand(this, getDeviceSolo(), actionGateNum, new DeviceManager.ResultCallback<Boolean>() {
            @Override
            public void onNeedPairing() {
                DeviceManager.getInstance().showPairingRequired(ScannerSecondStepActivity.this, getDeviceSolo());
            }

            @Override
            public void onSuccessDevice(ControlDevice result, Boolean resultBool) {
                showCopyError(7);
            }

            @Override
            public void onError() {

                if (progressDialog != null)
                    progressDialog.dismiss();

                retryOrShowError(false);
            }
        });
    }

    /**
     * Example: the first failure re-posts the call with retryCount going from 0 to 1, the second
     * from 1 to 2 and the third from 2 to 3. The fourth failure finds 3 and shows the confirm
     * dialog. Its positive button posts the same call, and since nothing here lowers the count,
     * the next failure shows the dialog again.
     */
    protected void retryOrShowError(final boolean pair) {

        if (retryCount < 3) {

            retryCount++;

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (pair)
                        pairDevice();
                    else
                        rescanDevice();
                }
            }, 240L);

        } else {

            // Negative or dismiss choices reach SecondStepRetryListener, which finishes this
            // screen and returns to the previous copy step.
            DialogHelper.showConfirmDialog(this,
                    getString(R.string.scannersecondstep_error),
                    getString(R.string.scannersecondstep_retry),
                    getString(R.string.scannersecondstep_cancel),
                    new SecondStepRetryListener(this, pair)
            );
        }
    }

    protected void goToRemoteName() {
        launchWithRemoteData(RemoteNameActivity.class, remoteData);
    }

    /**
     * A disconnect during this step ends it with error code 1.
     */
    @Override
    protected void onDeviceDisconnected() {
        showCopyError(1);
    }
}
