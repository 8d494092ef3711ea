/*
 * Shows why a remote copy failed and offers ways forward. On creation it disconnects the device,
 * marks the action at actionGateNum as not cloned, saves the device through DeviceStore and sends
 * the close-copy broadcast. It then fills three text views according to an error code taken from
 * the launching intent. From here the user can restart at PositionRemoteActivity, open the support
 * request screen, or use the menu to register the remote manually.
 */
package it.cybenex.app.and.ui.copy;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.model.ActionSolo;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.DeviceActivity;
import it.cybenex.app.and.ui.support.RequestSupportActivity;

/**
 * Error management for remote 'clone/copy' procedure
 */
public class RemoteCopyErrorActivity extends BaseCopyActivity {

	/**
	 * Error code read from the 'arg_copy_error' extra; codes 0 to 7 each pick a set of three
	 * messages.
	 */
	protected int errorType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remote_copy_error);
		setTitle(getDeviceSolo().getName());
		setupToolbar();
		
		// A missing extra falls back to 7, the generic copy message; a code outside 0..7 matches
		// no case and leaves the layout's own texts in place.
		errorType = getIntent().getIntExtra("arg_copy_error", 7);
		
		// disconnect device
		DeviceManager.getInstance().disconnectDevice();

		// mark the action device cloned flag as false as it failed
		((ActionSolo) getDeviceSolo().getActions().get(actionGateNum)).setCloned(false);		
		// update device
		DeviceStore.get().addOrUpdate(this, getDeviceSolo());
		// The close-copy broadcast goes out once the failed state is stored; the retry button
		// sends it again before starting over.
		sendCloseCopyBroadcast();

		// Each case sets the same three views, error_1 to error_3, from one matching string set: 0
		// timeout, 1 comunication, 2 faac, 3 hcs, 4 als, 5 press_again, 6 manual_mem, 7
		// generic_copy.
		switch (errorType) {
		case 0:
			((TextView) findViewById(R.id.error_1_textview)).setText(R.string.remotecopyerror_1_timeout);
			((TextView) findViewById(R.id.error_2_textview)).setText(R.string.remotecopyerror_2_timeout);
			((TextView) findViewById(R.id.error_3_textview)).setText(R.string.remotecopyerror_3_timeout);
			break;
			
		case 1:
			((TextView) findViewById(R.id.error_1_textview)).setText(R.string.remotecopyerror_1_comunication);
			((TextView) findViewById(R.id.error_2_textview)).setText(R.string.remotecopyerror_2_comunication);
			((TextView) findViewById(R.id.error_3_textview)).setText(R.string.remotecopyerror_3_comunication);
			break;
		
		case 2:
			((TextView) findViewById(R.id.error_1_textview)).setText(R.string.remotecopyerror_1_faac);
			((TextView) findViewById(R.id.error_2_textview)).setText(R.string.remotecopyerror_2_faac);
			((TextView) findViewById(R.id.error_3_textview)).setText(R.string.remotecopyerror_3_faac);
			break;
			
		case 3:
			((TextView) findViewById(R.id.error_1_textview)).setText(R.string.remotecopyerror_1_hcs);
			((TextView) findViewById(R.id.error_2_textview)).setText(R.string.remotecopyerror_2_hcs);
			((TextView) findViewById(R.id.error_3_textview)).setText(R.string.remotecopyerror_3_hcs);
			break;	
			
		case 4:
			((TextView) findViewById(R.id.error_1_textview)).setText(R.string.remotecopyerror_1_als);
			((TextView) findViewById(R.id.error_2_textview)).setText(R.string.remotecopyerror_2_als);
			((TextView) findViewById(R.id.error_3_textview)).setText(R.string.remotecopyerror_3_als);
			break;
			
		case 5:
			((TextView) findViewById(R.id.error_1_textview)).setText(R.string.remotecopyerror_1_press_again);
			((TextView) findViewById(R.id.error_2_textview)).setText(R.string.remotecopyerror_2_press_again);
			((TextView) findViewById(R.id.error_3_textview)).setText(R.string.remotecopyerror_3_press_again);
			break;
			
		case 6:
			((TextView) findViewById(R.id.error_1_textview)).setText(R.string.remotecopyerror_1_manual_mem);
			((TextView) findViewById(R.id.error_2_textview)).setText(R.string.remotecopyerror_2_manual_mem);
			((TextView) findViewById(R.id.error_3_textview)).setText(R.string.remotecopyerror_3_manual_mem);
			break;
			
		case 7:
			((TextView) findViewById(R.id.error_1_textview)).setText(R.string.remotecopyerror_1_generic_copy);
			((TextView) findViewById(R.id.error_2_textview)).setText(R.string.remotecopyerror_2_generic_copy);
			((TextView) findViewById(R.id.error_3_textview)).setText(R.string.remotecopyerror_3_generic_copy);
			break;
		}
		
		
		// click on 'retry' begins the procedure
		findViewById(R.id.retry_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendCloseCopyBroadcast();
				// Restarts the procedure at PositionRemoteActivity through launchNextStep.
				launchNextStep(PositionRemoteActivity.class);
			}

		});
		
		// click on 'support' sends the user to the support page
		findViewById(R.id.support_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// request support
				Intent requestSupport = new Intent(RemoteCopyErrorActivity.this, RequestSupportActivity.class);
				// The support screen receives the control device under
				// DeviceActivity.ARG_CONTROL_DEVICE.
				requestSupport.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, getControlDevice());
				startActivity(requestSupport);
			}

		});
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.remote_copy_error_menu, menu);
		// Inflates this screen's menu, whose action_manually item is handled below.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_manually:
			// Switches to manual registration with the same remoteData; returning true marks the
			// item as handled.
			launchWithRemoteData(RegisterManuallyActivity.class, remoteData);
			return true;
		}

		return super.onOptionsItemSelected(item);		
	}

	/**
	 * Empty, so disconnect events change nothing on this error screen.
	 */
	@Override
	protected void onDeviceDisconnected() {
		
	}

}
