/*
 * Asks whether the user will use a scanner. Yes runs checkScannerStatus, which calls
 * DeviceManager.checkSoloUser for the gate and opens ScannerFirstStepActivity on a true result. A
 * false result, and the No button, both show copy error 7. Errors are retried by retryCheckScanner
 * with three automatic retries 240 ms apart, and then a dialog appears where cancel closes the
 * screen. Any device disconnect shows copy error 1.
 */
package it.cybenex.app.and.ui.copy;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import common.android.app.ui.helper.DialogHelper;
import common.android.app.ui.helper.UiThreadHelper;

import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.open.R;

public class AskScannerActivity extends BaseCopyActivity {
    protected Dialog progressDialog;

    /**
     * Opens the scanner's first step with the same remoteData.
     */
    protected void openScannerStep() {
        launchWithRemoteData(ScannerFirstStepActivity.class, remoteData);
    }

    protected void checkScannerStatus() {
        UiThreadHelper.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                AskScannerActivity.this.progressDialog = DialogHelper.showProgressDialog(AskScannerActivity.this, AskScannerActivity.this.getString(R.string.loading));
            }
        });

        DeviceManager.getInstance().checkSoloUser(this, getDeviceSolo(), actionGateNum, new DeviceManager.ResultCallback<Boolean>() {

            @Override
            public void onNeedPairing() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                DeviceManager.getInstance().showPairingRequired(AskScannerActivity.this, getDeviceSolo());
            }

            @Override
            public void onError() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                retryCheckScanner();
            }

            @Override
            public void onSuccessDevice(ControlDevice remote, Boolean success) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (success) {
                    openScannerStep();
                } else {
                    showCopyError(7);
                }
            }
        });
    }
    /**
     * Uses the inherited retryCount: errors one to three re-run checkScannerStatus after 240 ms,
     * and later errors prompt the user each time. Unlike the ALS screen, cancelling here only
     * closes this screen.
     */
    protected void retryCheckScanner() {
        if (retryCount < 3) {
            retryCount++;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AskScannerActivity.this.checkScannerStatus();
                }
            }, 240);
            return;
        }
        DialogHelper.showConfirmDialog(this, getString(R.string.askscanner_error), getString(R.string.askscanner_retry), getString(R.string.askscanner_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (i == DialogInterface.BUTTON_POSITIVE) {
                    AskScannerActivity.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            AskScannerActivity.this.checkScannerStatus();
                        }
                    });
                } else {
                    // Closes only this screen and shows no copy error.
                    AskScannerActivity.this.finish();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_ask_scanner);
        setTitle(getString(R.string.askscanner_title));
        setupToolbar();
        findViewById(R.id.yes_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AskScannerActivity.this.checkScannerStatus();
            }
        });
        findViewById(R.id.no_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No gives the same error 7 as a refused check, without contacting the device.
                AskScannerActivity.this.showCopyError(7);
            }
        });
    }

    @Override
    protected void onDeviceDisconnected() {
        showCopyError(1);
    }
}
