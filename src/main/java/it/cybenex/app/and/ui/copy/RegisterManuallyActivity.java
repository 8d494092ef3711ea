/*
 * Lets the user run a remote copy by hand, either from a source remote or by transmitting, with a
 * timeout for each picked on a slider. Both operations show a progress dialog and call
 * DeviceManager with actionGateNum and the chosen timeout, and they send failures to
 * showRetryDialog or the pairing prompt. When the device reports its date as not set,
 * syncClockAndRetry fetches network time, and NtpTimeCallback and then ClockSetCallback set the
 * device clock and re-run the same operation. The fromSource/fromRemote flag carries the choice of
 * operation through that chain and through RetryClickListener.
 */
package it.cybenex.app.and.ui.copy;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import common.android.app.ui.helper.DialogHelper;
import common.android.app.ui.helper.UiThreadHelper;

import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.helper.NetworkTimeFetcher;
import it.cybenex.app.and.open.R;

public class RegisterManuallyActivity extends BaseCopyActivity {

	protected static final String logTag = RegisterManuallyActivity.class.getSimpleName();
	
	/**
	 * Timeouts are in milliseconds and are overwritten by the seek bars in onCreate: transmit
	 * ranges from 1000 to 15000 and source from 1000 to 5000.
	 */
	protected long transmitTimeout = 1000; // 1 s is default
	protected long sourceTimeout = 1000;
	
	/**
	 * Shared by copyFromSource, transmitCopy and syncClockAndRetry, and dismissed by their
	 * callbacks and by ClockSetCallback and NtpTimeCallback; each new operation replaces the
	 * reference.
	 */
	protected Dialog progressDialog;
	
	/**
	 * fromRemote is handed to RetryClickListener so a positive answer retries the same operation:
	 * true for copy from source, false for transmit.
	 */
	protected void showRetryDialog(final boolean fromRemote) {
		DialogHelper.showConfirmDialog(
    			RegisterManuallyActivity.this,
    			getString(R.string.registermanually_error),
    			getString(R.string.registermanually_retry),
    			getString(R.string.registermanually_cancel),
    			new RetryClickListener(this, fromRemote)
    	);
	}
	
	protected void copyFromSource() {
		
		// show 'loading...' dialog
		UiThreadHelper.runOnUiThread(this, new Runnable() {
			
			@Override
			public void run() {
				progressDialog = DialogHelper.showProgressDialog(RegisterManuallyActivity.this, getString(R.string.loading));
			}
		});
		
		// issue solo copy command and wait for a response
		DeviceManager.getInstance().setSoloTime(RegisterManuallyActivity.this, getDeviceSolo(), actionGateNum, sourceTimeout, new DeviceManager.SoloCallback<Boolean>() {
			
			@Override
			public void onSuccess(Boolean result) {
				// The dialog is assigned inside a runnable passed to the UI thread, so this null
				// check covers a callback that arrives before that assignment has happened.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				
				// A true result needs no further action; only false asks the user to retry.
				if (!result) {
					// show error dialog
					showRetryDialog(true);
				}
			}

			@Override
			public void onError() {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				showRetryDialog(true);										
			}

			@Override
			public void onNeedPairing() {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				DeviceManager.getInstance().showPairingRequired(RegisterManuallyActivity.this, getDeviceSolo());
			}

			@Override
			public void onDateNotSet() {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				// sync clock internet clock with device
				syncClockAndRetry(true);
			}
		});
	}
	
	protected void transmitCopy() {

		// show 'loading...' dialog
		UiThreadHelper.runOnUiThread(this, new Runnable() {
			
			@Override
			public void run() {
				progressDialog = DialogHelper.showProgressDialog(RegisterManuallyActivity.this, getString(R.string.loading));
			}
		});
		
		// issue tx copy command and wait for a response
		DeviceManager.getInstance().openSoloTimed(RegisterManuallyActivity.this, getDeviceSolo(), actionGateNum, transmitTimeout, new DeviceManager.CloneCallback() {

			@Override
			public void onTimeResult(int code, double value) {
				// Any timed result only closes the dialog; errors and a missing match take the
				// retry paths below.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}

			@Override
			public void onError() {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				showRetryDialog(false);					
			}

			@Override
			public void onNeedPairing() {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				DeviceManager.getInstance().showPairingRequired(RegisterManuallyActivity.this, getDeviceSolo());				
			}

			@Override
			public void onNoMatch() {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				showRetryDialog(false);
			}

			@Override
			public void onDateNotSet() {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				// sync clock internet clock with device
				syncClockAndRetry(false);
			}
			
		});
	}

	/**
	 * Shows a separate 'setting date' dialog, then starts the network time fetch; NtpTimeCallback
	 * carries fromRemote so the right operation runs again once the clock is set.
	 */
	protected void syncClockAndRetry(boolean fromRemote) {
		UiThreadHelper.runOnUiThread(this, new Runnable() {
			
			@Override
			public void run() {
				progressDialog = DialogHelper.showProgressDialog(RegisterManuallyActivity.this, getString(R.string.actiongate_setting_date));
			}
		});
		NetworkTimeFetcher.fetchNetworkTime(new NtpTimeCallback(this, fromRemote));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_manually);
		setTitle(getString(R.string.registermanually_title));
		setupToolbar();		
		// disconnect device
		DeviceManager.getInstance().disconnectDevice();

		// transmit copy time handling
		final String timeFormat = getString(R.string.registermanually_transmit_time);
		final SeekBar transmitSeekBar = (SeekBar) findViewById(R.id.transmit_seekbar);
		// Progress 0..14 maps to 1..15 seconds, and both the label and transmitTimeout use
		// progress+1.
		transmitSeekBar.setMax(14);
		transmitSeekBar.setProgress(0);
		final TextView transmitText = (TextView) findViewById(R.id.transmit_textview);
		transmitText.setText(String.format(timeFormat, 1));
		transmitSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				transmitText.setText(String.format(timeFormat, progress+1));
				// For example, progress 4 shows 5 seconds in the label and stores 5 * 1000 = 5000
				// ms here.
				transmitTimeout = (progress+1) * 1000; // millis 
			}
		});

		// source copy time handling
		final SeekBar sourceSeekBar = (SeekBar) findViewById(R.id.source_seekbar);
		// The source slider has progress 0..4, so its timeout runs from 1000 to 5000 ms.
		sourceSeekBar.setMax(4);
		sourceSeekBar.setProgress(0);
		final TextView sourceText = (TextView) findViewById(R.id.source_textview);
		sourceText.setText(String.format(timeFormat, 1));
		sourceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				sourceText.setText(String.format(timeFormat, progress+1));
				sourceTimeout = (progress+1) * 1000; // millis 
			}
		});
		
		// click on 'transmit' begins the procedure
		findViewById(R.id.transmit_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				transmitCopy();
			}

		});

		// click on 'copy from source' begins the procedure
		findViewById(R.id.source_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				copyFromSource();
			}

		});
		
		// next step
		findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Moves on to TestRemoteCopyActivity with the same remoteData; no copy result is
				// checked before leaving.
				launchWithRemoteData(TestRemoteCopyActivity.class, remoteData);
			}

		});
		
	}

	/**
	 * Empty, so a device disconnect triggers nothing on this screen.
	 */
	@Override
	protected void onDeviceDisconnected() {
	}

}
