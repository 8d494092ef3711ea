/*
 * Asks for a name for a relay on a linked device and sends it to the device. saveName checks that
 * the name is 3 to 20 characters long and shows a progress dialog. It then calls
 * DeviceManager.setRelayName with the device link. On success it moves to ReleIconActivity and
 * finishes this screen. On error it disconnects the device and offers a retry dialog. If pairing
 * is needed, it hands off to DeviceManager's pairing prompt. The retryPending flag keeps errors
 * that arrive while the retry dialog is open from stacking more dialogs.
 */
package it.cybenex.app.and.ui.link;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;

import common.android.app.ui.helper.DialogHelper;
import common.android.app.ui.helper.UiThreadHelper;
import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.DeviceActivity;
import it.cybenex.app.and.ui.LinkActivity;

public class ReleNameActivity extends LinkActivity {
    /**
     * Created in a UI-thread runnable in saveName and dismissed by each of the three result
     * callbacks.
     */
    protected Dialog loadingDialog;
    /**
     * True from the moment the retry dialog is shown until one of its buttons is pressed;
     * handleSaveError reads it to decide whether a new dialog is needed.
     */
    protected boolean retryPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rele_name);
        setTitle(getString(R.string.relename_title));

        new Handler();

        findViewById(R.id.set_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveName();
            }
        });
    }

    /**
     * Back is swallowed. The screen closes only by a successful save moving on to the icon screen,
     * or by Cancel in the retry dialog.
     */
    @Override
    public void onBackPressed() {
        //empty
    }

    /**
     * Passes the same device link on as the control device extra, then finishes, so Back from the
     * icon screen does not come back here.
     */
    protected void openIconActivity() {
        Intent intent = new Intent(ReleNameActivity.this, ReleIconActivity.class);
        intent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, getDeviceLink());
        startActivity(intent);
        finish();
    }

    /**
     * Disconnects on every failure, but shows the retry dialog only if one is not already open.
     */
    protected void handleSaveError() {
        DeviceManager.getInstance().disconnectDevice();
        if (!retryPending) {
            showRetryDialog();
        }
    }

    /**
     * Clearing the flag first means a failure of this attempt can raise a fresh retry dialog.
     */
    protected void saveName() {
        retryPending = false;
        final EditText nameEditText = (EditText) findViewById(R.id.name_edittext);
        String name = nameEditText.getText().toString();

        // Both bounds are inclusive: a 2-character name like "ab" gets the wrong-name message,
        // while 3 and 20 characters are sent.
        if (name.length() >= 3 && name.length() <= 20) {
            UiThreadHelper.runOnUiThread(this, new Runnable() {
                @Override
                public void run() {
                    loadingDialog = DialogHelper.showProgressDialog(ReleNameActivity.this, getString(R.string.relename_loading));
                }
            });

            DeviceManager.getInstance().setRelayName(
                    ReleNameActivity.this,
                    getDeviceLink(),
                    name,
                    new DeviceManager.ResultCallback<Boolean>() {
                        @Override
                        public void onNeedPairing() {
                            loadingDialog.dismiss();
                            DeviceManager.getInstance().showPairingRequired(ReleNameActivity.this, getDeviceLink());
                        }
                        
                        @Override
                        public void onSuccessDevice(final ControlDevice device, final Boolean status) {
                            loadingDialog.dismiss();
                            openIconActivity();
                        }
                        
                        @Override
                        public void onError() {
                            loadingDialog.dismiss();
                            handleSaveError();
                        }
                    });
        } else {
            DialogHelper.showMessage(ReleNameActivity.this, getString(R.string.relename_wrong_name), null);
        }

    }

    /**
     * Positive re-runs saveName, which re-reads the current text field, so the user may edit the
     * name before retrying; any other button finishes the screen.
     */
    protected void showRetryDialog() {
        retryPending = true;
        DialogHelper.showConfirmDialog(this, getString(R.string.relename_communication_error),
                getString(R.string.relename_retry), getString(R.string.relename_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        retryPending = false;
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            saveName();
                        } else {
                            finish();
                        }
                    }
                });
    }
}
