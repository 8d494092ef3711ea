/*
 * Lets the user pick an icon from a grid and sends its code to the action at actionGateNum. The
 * grid is filled from the action_icons resource array with the first icon preselected, and a tap
 * clears every selection and marks the tapped icon. sendIconCode shows a progress dialog and calls
 * DeviceManager.setActionIcon. Failures go to retryIconSet, which retries a few times before
 * showSetError asks the user; success stores the icon locally and returns to MainActivity.
 */
package it.cybenex.app.and.ui.copy;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import common.android.app.ui.helper.DialogHelper;
import common.android.app.ui.helper.UiThreadHelper;

import it.app3.android.ut.adapter.ObjectListAdapter;
import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.model.ActionIcon;
import it.cybenex.app.and.model.ControlAction;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.MainActivity;
import it.cybenex.app.and.ui.dto.ActionIconDto;

public class RemoteIconActivity extends BaseCopyActivity {

	/**
	 * Obtained by loadIcons and held until onDestroy, where it is recycled.
	 */
	protected TypedArray iconArray;
	
	protected ActionIcon selectedIcon;
	
	protected ObjectListAdapter<ActionIcon, ActionIconDto> iconAdapter;

	protected Dialog progressDialog;
	
	/**
	 * Set while the set-error dialog is shown so retryIconSet neither retries nor opens a second
	 * dialog; sendIconCode and the dialog's click handler clear it.
	 */
	protected boolean errorShown;
	
	private void loadIcons() {

		iconArray = getResources().obtainTypedArray(R.array.action_icons);
		
		for (int i=0;i < iconArray.length();i++) {
			// Icon codes are one-based: entry 0 gets code 1 and entry 5 gets code 6; an entry
			// without a resource falls back to icon_1.
			int iconId = iconArray.getResourceId(i, R.drawable.icon_1);
			ActionIcon actionIcon = new ActionIcon(iconId, i+1);
			ActionIconDto actionIconDto = new ActionIconDto(actionIcon);
			iconAdapter.addItem(actionIconDto);
		}
		
		iconAdapter.refresh(this);
		
	}

	
	private void clearSelection() {
		UiThreadHelper.runOnUiThread(RemoteIconActivity.this, new Runnable() {
			
			@Override
			public void run() {
				for (ActionIconDto dto : iconAdapter.getItems()) {
					dto.getItem().setSelected(false);
				}
				iconAdapter.refresh(RemoteIconActivity.this);
			}
		});
		
	}
	
	protected Handler uiHandler;
	
	protected void retryIconSet() {
		// disconnect current connection to device
		DeviceManager.getInstance().disconnectDevice();
		// After showSetError resets retryCount to 0, there is one attempt plus three delayed
		// retries, and the fourth failure shows the dialog.
		if (retryCount < 3 && !errorShown) {
			// Each retry waits 240 ms after the disconnect above before sending again.
			retryCount++;
			// retry
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					sendIconCode();
				}
			}, 240);
		} else {
			// max retry count reached, show error
			if (!errorShown) {
				showSetError();
			}
		}		
	}
	
	protected void sendIconCode() {
		errorShown = false;
		
		// show 'loading...' dialog
		UiThreadHelper.runOnUiThread(this, new Runnable() {
			
			@Override
			public void run() {
				progressDialog = DialogHelper.showProgressDialog(RemoteIconActivity.this, getString(R.string.loading));
			}
		});

		// send icon ID code
		DeviceManager.getInstance().setActionIcon(this, getDeviceSolo(), actionGateNum, selectedIcon.getIconCode(), new DeviceManager.ResultCallback<Boolean>() {

			// The icon code is written to the in-memory action before the screen leaves for
			// MainActivity and closes the copy flow with the broadcast.
			@Override
			public void onSuccessDevice(ControlDevice device,
					Boolean result) {
				((ControlAction) getDeviceSolo().getActions().get(actionGateNum)).setIcon(selectedIcon.getIconCode());
				progressDialog.dismiss();

                    // return to home screen
                    startActivity(new Intent(RemoteIconActivity.this, MainActivity.class));
                    sendCloseCopyBroadcast();
                    finish();

				
			}

			@Override
			public void onNeedPairing() {
				progressDialog.dismiss();
				DeviceManager.getInstance().showPairingRequired(RemoteIconActivity.this, getDeviceSolo());
			}
			
			@Override
			public void onError() {
				progressDialog.dismiss();
				retryIconSet();
			}
		});
	}
	
	protected void showSetError() {
		errorShown = true;
		DialogHelper.showConfirmDialog(RemoteIconActivity.this, 
				getString(R.string.remoteicon_set_error), 
				getString(R.string.remoteicon_retry),
				getString(R.string.remoteicon_cancel),
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						errorShown = false;
						// retry again
						if (which == DialogInterface.BUTTON_POSITIVE) {
							// Resetting retryCount gives the user's retry a fresh set of three
							// automatic retries.
							retryCount = 0;
							// Posting through uiHandler runs sendIconCode after this click handler
							// has returned.
							uiHandler.post(new Runnable() {
								
								@Override
								public void run() {
									sendIconCode();									
								}
							});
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
		setContentView(R.layout.activity_remote_icon);
		setTitle(getString(R.string.remoteicon_title));
		
		// click on 'set' sends the command
		((TextView) findViewById(R.id.set_button)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (selectedIcon != null) {
					// send icon code to action gate 
					sendIconCode();
				}
			}
		});
		
		// set up grid with list of icons
		iconAdapter = new ObjectListAdapter<ActionIcon, ActionIconDto>(this);
		GridView iconGridView = (GridView) findViewById(R.id.icon_gridview);
		iconGridView.setAdapter(iconAdapter);
		iconGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// clearSelection is queued before the select runnable, so the tapped icon ends up as
			// the only one selected.
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// show selected object
				clearSelection();
				UiThreadHelper.runOnUiThread(RemoteIconActivity.this, new Runnable() {
					
					@Override
					public void run() {
						ActionIconDto aDto = iconAdapter.getItem(position);
						// set as selected
						aDto.getItem().setSelected(true);
						iconAdapter.notifyDataSetChanged();
						// set as current selection
						selectedIcon = aDto.getItem(); 
					}
				});							
			}
		});
		
		// Created in onCreate on the main thread, so runnables posted to it run there.
		uiHandler = new Handler();
		
		// load icons
		loadIcons();
		
		// Takes the first grid entry as the default, which requires the action_icons array to be
		// non-empty.
		ActionIconDto def = iconAdapter.getItem(0);
		def.getItem().setSelected(true);
		selectedIcon = def.getItem();

	}

	@Override
	protected void onDestroy() {
		// free resources again
		iconArray.recycle();
		super.onDestroy();
	}


	@Override
	protected void onDeviceDisconnected() {
		
	}

    /**
     * Back is ignored, so the screen is left through a successful set or by cancelling the error
     * dialog.
     */
    @Override
    public void onBackPressed() {
        // do nothing in this screen
    }
}
