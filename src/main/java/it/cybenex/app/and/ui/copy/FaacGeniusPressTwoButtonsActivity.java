/*
 * Starts a solo clone when the user taps the done button and retries it on failure. startClone
 * shows a progress dialog and calls startSoloClone on the DeviceManager singleton, and each
 * callback closes that dialog. A true result moves on to FaacGeniusPressButtonActivity, which then
 * waits for the clone events. Errors go through retryAfterDelay, which posts startClone on the
 * handler until the attempt limit, then asks the user whether to retry or skip ahead.
 */
package it.cybenex.app.and.ui.copy;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import common.android.app.ui.helper.DialogHelper;
import common.android.app.ui.helper.UiThreadHelper;

import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.open.R;

public class FaacGeniusPressTwoButtonsActivity extends BaseCopyActivity {
    
    /**
     * Created in onCreate on the main thread; both the delayed retries and the user-chosen retry
     * are posted through it.
     */
    protected Handler handler;
    /**
     * Counts automatic retries; it is only incremented, never reset, so once it reaches 2 every
     * later error goes straight to the dialog.
     */
    protected int attempts;
    protected Dialog progressDialog;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faac_genius_press_two_buttons);
        setTitle(getString(R.string.faacgeniuspresstwobuttons_title));
    
        findViewById(R.id.done_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startClone();
            }
        });
        
        handler = new Handler();
    }


    protected void retryAfterDelay() {
        // Example: the tap starts try one, and errors raise attempts to 1 and then 2, each retry
        // running 500 ms later, so the third error opens the dialog.
        if (attempts < 2) {
            attempts++;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startClone();
                }
            }, 500);
        } else {
            DialogHelper.showConfirmDialog(FaacGeniusPressTwoButtonsActivity.this, getString(R.string.faacgeniuspresstwobuttons_error),
                    getString(R.string.faacgeniuspresstwobuttons_retry), getString(R.string.faacgeniuspresstwobuttons_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (i == DialogInterface.BUTTON_POSITIVE) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        startClone();
                                    }
                                });
                            } else {
                                // Cancel still moves to the next screen, passing the inherited
                                // remoteData, rather than staying here.
                                launchWithRemoteData(FaacGeniusPressButtonActivity.class, remoteData);
                            }
                        }
                    });
        }
    }


    protected void startClone() {

        // show dialog
        UiThreadHelper.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                progressDialog = DialogHelper.showProgressDialog(FaacGeniusPressTwoButtonsActivity.this, getString(R.string.loading));
            }
        });

        // Each callback closes the progress dialog first; the null checks cover a callback that
        // arrives before the UI-thread runnable has assigned it.
        DeviceManager.getInstance().startSoloClone(this, getDeviceSolo(), actionGateNum, new DeviceManager.ResultCallback<Boolean>() {
            @Override
            public void onNeedPairing() {
                // close dialog
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                DeviceManager.getInstance().showPairingRequired(FaacGeniusPressTwoButtonsActivity.this, getDeviceSolo());
            }

            @Override
            public void onSuccessDevice(ControlDevice device, Boolean success) {
                // close dialog
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // success is unboxed, so true leads on, while false shows copy error 2 with no
                // retry.
                if (success) {
                    launchNextStep(FaacGeniusPressButtonActivity.class);
                } else {
                    showCopyError(2);
                }

            }

            @Override
            public void onError() {
                // close dialog
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                retryAfterDelay();
            }
        });
    }

    
    @Override
    protected void onDeviceDisconnected() {
        showCopyError(1);
    }
}
