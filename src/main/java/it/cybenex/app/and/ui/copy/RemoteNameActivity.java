/*
 * Asks for a name for the remote, checks that it is 3 to 20 characters long and sends it to the
 * action at actionGateNum through DeviceManager.renameDevice, then moves on to RemoteIconActivity.
 * A failed send disconnects the device and shows a retry dialog. retryPending keeps a second
 * dialog from opening while one is pending, and a retry reads the text field again.
 */
package it.cybenex.app.and.ui.copy;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;

import common.android.app.ui.helper.DialogHelper;
import common.android.app.ui.helper.UiThreadHelper;

import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.open.R;

public class RemoteNameActivity extends BaseCopyActivity {

	/**
	 * finish drops this screen once the icon step is launched.
	 */
	protected void openIconActivity() {
		// proceed to next screen to select the icon
		launchNextStep(RemoteIconActivity.class);
		finish();
	}
	
	protected Dialog progressDialog;

	/**
	 * True while the communication error dialog is shown; set by showCommError and cleared by
	 * submitName and by the dialog click.
	 */
	protected boolean retryPending;
	
	protected void onNameError() {
		// disconnect current connection to device
		DeviceManager.getInstance().disconnectDevice();
		if (!retryPending) {
			// show communication error
			showCommError();
		}
	}
	
	protected void submitName() {
		retryPending = false;
		EditText nameEditText = (EditText) findViewById(R.id.name_edittext);
		// validate 3-20 length
		final String remoteName = nameEditText.getText().toString();
		// Bounds are inclusive: "ab" (2 characters) is rejected with the wrong-name message,
		// "Gate" (4) and a 20-character name are sent, and 21 characters are rejected.
		if (remoteName.length() >= 3 && remoteName.length() <= 20) {
			
			// show 'loading...' dialog
			UiThreadHelper.runOnUiThread(this, new Runnable() {
				
				@Override
				public void run() {
					progressDialog = DialogHelper.showProgressDialog(RemoteNameActivity.this, getString(R.string.remotename_loading));
				}
			});
			
			// send name to remote
        	DeviceManager.getInstance().renameDevice(
        			this, 
        			getDeviceSolo(), 
        			actionGateNum, 
        			remoteName, 
        			new DeviceManager.ResultCallback<Boolean>() {

				@Override
				public void onSuccessDevice(ControlDevice device,
						Boolean result) {
					// Success leaves for the icon screen; the Boolean result is not checked.
					progressDialog.dismiss();
					openIconActivity();
				}
				
				@Override
				public void onNeedPairing() {
					progressDialog.dismiss();
					DeviceManager.getInstance().showPairingRequired(RemoteNameActivity.this, getDeviceSolo());

				}
				
				@Override
				public void onError() {
					progressDialog.dismiss();
					// Errors go through onNameError, which disconnects before deciding whether to
					// show the dialog.
					onNameError();
				}
			});
			
		} else {
			DialogHelper.showMessage(
					this, 
					getString(R.string.remotename_wrong_name), 
					null);
		}		
	}
	
	protected void showCommError() {
		retryPending = true;
		DialogHelper.showConfirmDialog(RemoteNameActivity.this, 
				getString(R.string.remotename_communication_error), 
				getString(R.string.remotename_retry),
				getString(R.string.remotename_cancel),
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						retryPending = false;
						// retry again
						if (which == DialogInterface.BUTTON_POSITIVE) {
							// A retry re-reads and re-validates the current text before sending.
							submitName();
						} else {
							// cancel, finish activity
							finish();
						}
					}
				});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remote_name);
		setTitle(getString(R.string.remotename_title));
		
		final Handler handler = new Handler();
		
		// click on 'set' sends the command
		findViewById(R.id.set_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// submit name
				submitName();
			}
		});
		
		final boolean isFM = remoteData != null && remoteData.isFM; // none on the scanner steps started without a copy

	}

	@Override
	protected void onDeviceDisconnected() {
		
	}

    /**
     * Back is ignored; the screen is left by a successful rename or by cancelling the error
     * dialog.
     */
    @Override
    public void onBackPressed() {
        // do nothing in this screen
    }
}
