/*
 * Drives the positioning step of a remote copy: the start button or the identical-copy menu item
 * sends a reset or start clone command through DeviceManager, and a progress dialog shows until
 * the callback arrives. A true result moves on to PressRemoteButtonActivity with the matching
 * identical flag, and a false one shows copy error 7. An error goes to onPositionFailed, which
 * schedules reruns on the inherited handler and finally asks the user through RetryDialogListener.
 * Pairing requests from either command go to showPairingRequired.
 */
package it.cybenex.app.and.ui.copy;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import common.android.app.ui.helper.DialogHelper;
import common.android.app.ui.helper.UiThreadHelper;

import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.model.DeviceSolo;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.DeviceActivity;

public class PositionRemoteActivity extends BaseCopyActivity {

    /**
     * Progress dialog of the most recent positioning call, dismissed by whichever callback answers
     * that call.
     */
    protected Dialog loadingDialog;

		/**
		 * The flag picks the identical or normal copy path on the next screen; the positioning
		 * methods pass true only after startSoloClone succeeds.
		 */
		protected void launchPressRemoteButton(boolean identicalCopy) {
        launchWithIdenticalFlag(PressRemoteButtonActivity.class, identicalCopy);
    }

    protected void launchLinkWithTac() {

        // The TAC link screen receives the control device and the gate number, with
        // extra_from_settings set to false.
        final Intent intent = new Intent(PositionRemoteActivity.this, LinkWithTACActivity.class);
        intent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, getControlDevice());
        intent.putExtra("arg_action_gate_num", actionGateNum);
        intent.putExtra("extra_from_settings", false);
        startActivity(intent);
    }

    protected void onPositionFailed(final boolean identicalPosition) {
        // retry silently a few times before asking the user
        if (retryCount < 3 ) {
            retryCount++;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // identicalPosition keeps the retry on the same command: startSoloClone for
                    // true, resetSoloClone for false.
                    if (identicalPosition)
                        startIdenticalPositionRemote();
                    else
                        startPositionRemote();
                }
            }, 240L);
        }
				else
        {
            // The identical flag is handed to RetryDialogListener, so Retry reruns the same mode
            // and the other button finishes this screen.
            DialogHelper.showConfirmDialog(this, getString(R.string.positionremote_error), getString(R.string.positionremote_retry), getString(R.string.positionremote_cancel), new RetryDialogListener(this, identicalPosition));
        }
    }

    protected void startPositionRemote() {
        // Showing the dialog through runOnUiThread keeps it on the UI thread whichever thread
        // calls this method, including the handler retries.
        UiThreadHelper.runOnUiThread(PositionRemoteActivity.this, new Runnable() {
            @Override
            public void run() {
                loadingDialog = DialogHelper.showProgressDialog(PositionRemoteActivity.this, getString(R.string.loading));
            }
        });

        // resetSoloClone is the normal-copy command; its Boolean result decides between moving on
        // and copy error 7.
        DeviceManager.getInstance().resetSoloClone(PositionRemoteActivity.this, getDeviceSolo(), actionGateNum, new DeviceManager.ResultCallback<Boolean>() {
            @Override
            public void onNeedPairing() {
                if (loadingDialog != null) loadingDialog.dismiss();
                DeviceManager.getInstance().showPairingRequired(PositionRemoteActivity.this, getControlDevice());
            }

            @Override
            public void onSuccessDevice(ControlDevice device, Boolean result) {
                if (loadingDialog != null) loadingDialog.dismiss();
                // A false result is not retried: it goes straight to copy error 7, unlike onError,
                // which goes through the retry path.
                if (result)
                    launchPressRemoteButton(false);
								else
                    showCopyError(7);
            }

            @Override
            public void onError() {
                if (loadingDialog != null) loadingDialog.dismiss();
                onPositionFailed(false);
            }
        });
    }

    protected void startIdenticalPositionRemote() {
        UiThreadHelper.runOnUiThread(PositionRemoteActivity.this, new Runnable() {
            @Override
            public void run() {
                loadingDialog = DialogHelper.showProgressDialog(PositionRemoteActivity.this, getString(R.string.loading));
            }
        });

        // Same flow as startPositionRemote, but it sends startSoloClone, and success continues in
        // identical mode.
        DeviceManager.getInstance().startSoloClone(PositionRemoteActivity.this, getDeviceSolo(), actionGateNum, new DeviceManager.ResultCallback<Boolean>() {
            @Override
            public void onNeedPairing() {
                if (loadingDialog != null) loadingDialog.dismiss();
                DeviceManager.getInstance().showPairingRequired(PositionRemoteActivity.this, getControlDevice());
            }

            @Override
            public void onSuccessDevice(ControlDevice device, Boolean result) {
                if (loadingDialog != null) loadingDialog.dismiss();
                if (result)
                    launchPressRemoteButton(true);
                else
                    showCopyError(7);
            }

            @Override
            public void onError() {
                if (loadingDialog != null) loadingDialog.dismiss();
                onPositionFailed(true);
            }
        });
    }

    /**
     * Disconnects are ignored on this screen; failures surface only through the command callbacks.
     */
    @Override
    protected void onDeviceDisconnected() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_position_remote);

        setTitle(getString(R.string.positionremote_title));

        setupToolbar();

        findViewById(R.id.start_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPositionRemote();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        DeviceSolo solo = getDeviceSolo();
        // System versions below 16 get position_remote_menu and versions 16 and above get
        // position_remote_tac_menu; for example, version 15 inflates the first.
        if (solo.getSystemInfo().getVersion() < 16)
            inflater.inflate(R.menu.position_remote_menu, menu);
		    else
            inflater.inflate(R.menu.position_remote_tac_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The link and identical-copy items are handled here; any other item falls through to the
        // superclass, which returns its own result.
        switch (item.getItemId()) {
            case R.id.action_link_tac:
                launchLinkWithTac();
                return true;
            case R.id.action_identical_copy:
                startIdenticalPositionRemote();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
