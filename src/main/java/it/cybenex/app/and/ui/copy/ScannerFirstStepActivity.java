/*
 * First scanner step of the copy flow: the next control calls startSoloHcs for the current gate,
 * and the undo control resends the solo command. A true result from startSoloHcs advances to
 * ScannerSecondStepActivity carrying the remote data. A false result, and any success of the
 * resend, opens the copy error screen with code 7. Failures of either call go through
 * retryOrShowError, which repeats the same call a few times on its own before asking the user.
 */
package it.cybenex.app.and.ui.copy;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import common.android.app.ui.helper.DialogHelper;

import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.open.R;

public class ScannerFirstStepActivity extends BaseCopyActivity {

    protected Dialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scanner_first_step);
        setTitle(getString(R.string.scannerfirststep_title));

        findViewById(R.id.next_imageview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scanDevice();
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
     * onError passes true, so both automatic and dialog retries repeat this call rather than the
     * resend.
     */
    protected void scanDevice() {
        DeviceManager.getInstance().startSoloHcs(this, getDeviceSolo(), actionGateNum, new DeviceManager.ResultCallback<Boolean>() {

            @Override
            public void onNeedPairing() {
                DeviceManager.getInstance().showPairingRequired(ScannerFirstStepActivity.this, getDeviceSolo());
            }

            @Override
            public void onSuccessDevice(ControlDevice result, Boolean resultBool) {

                if (resultBool) {
                    goToSecondStep();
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
     * Any successful reply to this command leads to error code 7; only onError, through
     * retryOrShowError(false), repeats the resend.
     */
    protected void rescanDevice() {
        DeviceManager.getInstance().sendSoloCommand(this, getDeviceSolo(), actionGateNum, new DeviceManager.ResultCallback<Boolean>() {
            @Override
            public void onNeedPairing() {
                DeviceManager.getInstance().showPairingRequired(ScannerFirstStepActivity.this, getDeviceSolo());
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
     * With retryCount at 0, 1 or 2, the same call is posted again after 240 ms and the count
     * rises; at 3 the confirm dialog appears instead. Nothing here lowers retryCount, so after the
     * dialog's retry each further failure shows the dialog again at once.
     */
    protected void retryOrShowError(final boolean scan) {

        if (retryCount < 3) {

            retryCount++;

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (scan)
                        scanDevice();
                    else
                        rescanDevice();
                }
            }, 240L);

        } else {

            // The listener carries the scan flag, so the dialog's retry repeats whichever call
            // failed.
            DialogHelper.showConfirmDialog(this,
                    getString(R.string.scannerfirststep_error),
                    getString(R.string.scannerfirststep_retry),
                    getString(R.string.scannerfirststep_cancel),
                    new FirstStepRetryListener(this, scan)
            );
        }
    }

    protected void goToSecondStep() {
        launchWithRemoteData(ScannerSecondStepActivity.class, remoteData);
    }

    /**
     * A disconnect during this step ends it with error code 1.
     */
    @Override
    protected void onDeviceDisconnected() {

        showCopyError(1);
    }
}
