/*
 * Asks the user to start an ALS step. The start button runs checkAlsStatus, which asks
 * DeviceManager to start the solo remote for the gate. A true result moves on to
 * AlsExecutingActivity, and a false one shows copy error 4. Errors are retried by retryCheckAls
 * using the inherited retryCount and a 240 ms delay, and after that a retry-or-cancel dialog
 * appears. The menu also offers manual registration instead.
 */
package it.cybenex.app.and.ui.copy;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import common.android.app.ui.helper.DialogHelper;
import common.android.app.ui.helper.UiThreadHelper;

import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.open.R;

public class AlsNeededActivity extends BaseCopyActivity {
    protected Dialog progressDialog;

    /**
     * Three automatic retries are made, since retryCount goes 0 to 3. For example, the first three
     * errors each re-run checkAlsStatus 240 ms later. From the fourth error on, the user is asked
     * each time, because the count is not reset in this class.
     */
    protected void retryCheckAls() {
        if (retryCount < 3) {
            retryCount++;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkAlsStatus();
                }
            }, 240);
            return;
        }
        DialogHelper.showConfirmDialog(this, getString(R.string.alsneeded_error), getString(R.string.alsneeded_retry), getString(R.string.alsneeded_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (i == DialogInterface.BUTTON_POSITIVE) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            checkAlsStatus();
                        }
                    });
                } else {
                    // Cancelling ends the copy with error 4, the same result as a start the device
                    // refuses.
                    showCopyError(4);
                }
            }
        });
    }
    protected void checkAlsStatus() {
        // Reached from the button, handler posts and dialog clicks, so the dialog is created
        // through the UI-thread helper.
        UiThreadHelper.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                AlsNeededActivity.this.progressDialog = DialogHelper.showProgressDialog(AlsNeededActivity.this, AlsNeededActivity.this.getString(R.string.loading));
            }
        });

        DeviceManager.getInstance().startSoloRemote(this, getDeviceSolo(), actionGateNum, new DeviceManager.ResultCallback<Boolean>() {

            @Override
            public void onNeedPairing() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // A pairing request stops here with no retry and no copy error.
                DeviceManager.getInstance().showPairingRequired(AlsNeededActivity.this, getDeviceSolo());
            }

            @Override
            public void onError() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                retryCheckAls();
            }

            @Override
            public void onSuccessDevice(ControlDevice remote, Boolean success) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (success) {
                    // The same remoteData is passed on, so the next screen works with the remote
                    // already loaded here.
                    launchWithRemoteData(AlsExecutingActivity.class, remoteData);
                } else {
                    showCopyError(4);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_als_needed);
        setTitle(getString(R.string.alsneeded_title));
        findViewById(R.id.start_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlsNeededActivity.this.checkAlsStatus();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.als_needed_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Manual registration is the only item handled here, and it opens with the same
        // remoteData.
        if (menuItem.getItemId() != R.id.action_manually) {
            return super.onOptionsItemSelected(menuItem);
        }
        launchWithRemoteData(RegisterManuallyActivity.class, remoteData);
        return true;
    }

    /**
     * Disconnections are deliberately ignored on this screen.
     */
    @Override
    protected void onDeviceDisconnected() {
    }
}
