/*
 * Lets the user pick an icon for one action of the device and writes it to the device. onCreate
 * reads the action from the extra_action extra, fills the grid adapter from the action_icons array
 * with codes 1 to n, and preselects the action's current icon. Grid taps move the single selection
 * and store it in selectedIcon. The confirm button sends selectedIcon through applyIcon, whose
 * failures go to retrySetIcon: two automatic retries 500 ms apart, then a retry/cancel dialog. On
 * success the new code is stored in the action and in the device's action entry, and the screen
 * closes.
 */
package it.cybenex.app.and.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import it.app3.android.ut.adapter.ObjectListAdapter;
import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.model.ActionIcon;
import it.cybenex.app.and.model.ActionSolo;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.dto.ActionIconDto;
import common.android.app.ui.helper.DialogHelper;
import common.android.app.ui.helper.UiThreadHelper;

public class SelectActionIconActivity extends GateActivity {

    protected ObjectListAdapter<ActionIcon, ActionIconDto> iconAdapter;
    protected Handler handler;
    /**
     * Obtained in loadIcons and recycled in onDestroy.
     */
    protected TypedArray iconArray;
    protected ActionSolo action;
    protected Dialog progressDialog;
    /**
     * The icon sent on confirm. onCreate sets it to the preselected item, and each grid tap
     * replaces it.
     */
    protected ActionIcon selectedIcon;
    /**
     * Counts automatic retries in retrySetIcon; once it reaches 2, failures go to the dialog.
     */
    protected int retryCount;


    private void loadIcons() {
        iconArray = getResources().obtainTypedArray(R.array.action_icons);
        for (int i = 0; i < iconArray.length(); i++) {
            // Codes are 1-based positions: index i gets code i + 1, and an entry with no resource
            // id falls back to icon_1. The preselection in onCreate relies on this by reading code
            // c at index c - 1.
            ActionIcon actionIcon = new ActionIcon(iconArray.getResourceId(i, R.drawable.icon_1), (i + 1));
            ActionIconDto dto = new ActionIconDto(actionIcon);
            iconAdapter.addItem(dto);
        }
        iconAdapter.notifyDataSetChanged();
    }

    private void clearSelection() {
        // Runs on the UI thread so the flags and the adapter refresh happen where the grid is
        // drawn.
        UiThreadHelper.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                for (ActionIconDto dto : iconAdapter.getItems()) {
                    dto.getItem().setSelected(false);
                }
                iconAdapter.notifyDataSetChanged();
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_action_icon);
        lockScreen();
        // Expects extra_action to hold an ActionSolo; the following lines use it at once.
        action = (ActionSolo) getIntent().getSerializableExtra("extra_action");

        if (action.isNameInvalid()) {
            setTitle(getString(R.string.devicegatedetails_not_completed));
        } else {
            setTitle(action.getName());
        }

        iconAdapter = new ObjectListAdapter<ActionIcon, ActionIconDto>(this);
        ((TextView) findViewById(R.id.confirm_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent while no icon is selected.
                if (selectedIcon != null) {
                    applyIcon(selectedIcon);

                }
            }
        });
        GridView gridView = (GridView) findViewById(R.id.icon_gridview);
        gridView.setAdapter(iconAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Clearing is requested before the tapped item is marked, so only the tapped item
                // ends up selected.
                clearSelection();
                UiThreadHelper.runOnUiThread(SelectActionIconActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        ActionIconDto dto = iconAdapter.getItem(position);
                        dto.getItem().setSelected(true);
                        iconAdapter.notifyDataSetChanged();
                        selectedIcon = dto.getItem();
                    }
                });
            }
        });
        handler = new Handler();
        loadIcons();
        // preselect the action's current icon, falling back to the first one
        ActionIconDto actionIconDto;
        try {
            // Example: code 3 selects the item at index 2, and code 0 selects the first item. Any
            // exception from the lookup also falls back to the first item.
            if (action.getIcon() != 0) {
                actionIconDto = iconAdapter.getItem(action.getIcon() - 1);
                actionIconDto.getItem().setSelected(true);
            } else {
                actionIconDto = iconAdapter.getItem(0);
                actionIconDto.getItem().setSelected(true);
            }
        } catch (Exception e) {
            actionIconDto = iconAdapter.getItem(0);
            actionIconDto.getItem().setSelected(true);
        }
        selectedIcon = actionIconDto.getItem();
    }

    @Override
    protected void onDestroy() {
        // Releases the TypedArray that loadIcons obtained.
        iconArray.recycle();
        super.onDestroy();
    }

    /**
     * With retryCount at 0, the first two failures each retry after 500 ms (count 1, then 2), and
     * the third failure shows the dialog. A retry from the dialog leaves the count at 2, so each
     * later failure brings the dialog back.
     */
    protected void retrySetIcon(final ActionIcon icon) {
        if (retryCount < 2) {
            retryCount++;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    applyIcon(icon);
                }
            }, 500);
        } else {
            DialogHelper.showConfirmDialog(this, getString(R.string.selectactionicon_set_error),
                    getString(R.string.selectactionicon_retry),
                    getString(R.string.selectactionicon_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        applyIcon(icon);
                                    }
                                });
                            } else {
                                finish();
                            }
                        }
                    });
        }

    }

    protected void applyIcon(final ActionIcon icon) {
        // The progress dialog is created through a post to the UI thread; each callback below
        // dismisses it before acting.
        UiThreadHelper.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                progressDialog = DialogHelper.showProgressDialog(SelectActionIconActivity.this, getString(R.string.loading));
            }
        });

        // Writes the icon code for the action's number through setActionIcon.
        DeviceManager.getInstance().setActionIcon(this, getDeviceSolo(), action.getNumber(), icon.getIconCode(), new DeviceManager.ResultCallback<Boolean>() {
            @Override
            public void onError() {
                progressDialog.dismiss();
                retrySetIcon(icon);
            }

            @Override
            public void onNeedPairing() {
                progressDialog.dismiss();
                DeviceManager.getInstance().showPairingRequired(SelectActionIconActivity.this, getDeviceSolo());
            }

            @Override
            public void onSuccessDevice(ControlDevice deviceStatus, Boolean result) {
                // Updates both the action from the extra and the device's own action entry, found
                // by action number, before closing.
                action.setIcon(icon.getIconCode());
                getDeviceSolo().getActions().get(action.getNumber()).setIcon(icon.getIconCode());

                progressDialog.dismiss();
                finish();
            }
        });

    }

}
