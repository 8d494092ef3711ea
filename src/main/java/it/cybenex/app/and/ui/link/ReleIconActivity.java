/*
 * Lets the user pick one icon from a grid built from the action_icons resource array and sends its
 * code to the relay through the device link. The first icon starts out selected, so the set button
 * has a choice from the start. A failed send is retried automatically using the inherited mode
 * counter, and then the user is asked to retry or cancel. The sending flag keeps another retry or
 * error dialog from starting while one is showing. Success opens MainActivity, sends the
 * close-link action and finishes.
 */
package it.cybenex.app.and.ui.link;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import common.android.app.ui.helper.DialogHelper;
import common.android.app.ui.helper.UiThreadHelper;
import it.app3.android.ut.adapter.ObjectListAdapter;
import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.model.ActionIcon;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.LinkActivity;
import it.cybenex.app.and.ui.MainActivity;
import it.cybenex.app.and.ui.dto.ActionIconDto;

public class ReleIconActivity extends LinkActivity {

    /**
     * Holds one ActionIconDto for each entry of iconArray, in array order.
     */
    protected ObjectListAdapter<ActionIcon, ActionIconDto> iconAdapter;
    /**
     * Kept open for the activity's lifetime and recycled in onDestroy.
     */
    protected TypedArray iconArray;
    protected ActionIcon selectedIcon;
    protected Handler handler;
    protected Dialog progressDialog;
    /**
     * True while the set-error dialog is open; retrySetIcon checks it so neither an automatic
     * retry nor another dialog starts until the user answers.
     */
    protected boolean sending;

    // back navigation is disabled on this screen
    @Override
    public void onBackPressed() {
    }

    private void clearIconSelection()
    {
        UiThreadHelper.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                // Clears the flag on every item so that only the tapped one ends up marked.
                for (ActionIconDto dto:iconAdapter.getItems())
                {
                    dto.getItem().setSelected(false);
                }
                iconAdapter.refresh(ReleIconActivity.this);
            }
        });
    }

    private void loadIcons()
    {
        iconArray = getResources().obtainTypedArray(R.array.action_icons);
        for (int i=0;i<iconArray.length();i++)
        {
            // An entry without a resource id falls back to icon_1.
            int resourceId = iconArray.getResourceId(i, R.drawable.icon_1);

            // The second argument is the 1-based position: index 0 passes 1, and index 4 passes 5.
            ActionIcon icon = new ActionIcon(resourceId, i+1);

            ActionIconDto dto = new ActionIconDto(icon);

            iconAdapter.addItem(dto);
        }

        iconAdapter.refresh(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rele_icon);
        setTitle(getString(R.string.releicon_title));

        findViewById(R.id.set_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedIcon != null)
                    setIcon();
            }
        });

        iconAdapter = new ObjectListAdapter<>(this);
        GridView gv = (GridView)findViewById(R.id.icon_gridview);
        gv.setAdapter(iconAdapter);
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Clears every selection, then marks the tapped item and records it as the icon to
                // send.
                clearIconSelection();
                UiThreadHelper.runOnUiThread(ReleIconActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        ActionIconDto dto = (ActionIconDto) iconAdapter.getItem(position);
                        dto.getItem().setSelected(true);
                        iconAdapter.notifyDataSetChanged();
                        selectedIcon = dto.getItem();
                    }
                });
            }
        });

        handler = new Handler();

        // loadIcons must run before the first item is read below; until then the adapter is empty.
        loadIcons();

        // select first icon
        ActionIconDto dto = (ActionIconDto) iconAdapter.getItem(0);
        dto.getItem().setSelected(true);
        selectedIcon = dto.getItem();
    }

    @Override
    protected void onDestroy() {

        // Releases the TypedArray obtained in loadIcons before the activity goes away.
        iconArray.recycle();

        super.onDestroy();
    }

    protected void showSetError() {
        // Set before the dialog appears, so a failure that arrives while it is open goes no
        // further in retrySetIcon.
        sending = true;
        DialogHelper.showConfirmDialog(this, getString(R.string.releicon_set_error), getString(R.string.releicon_retry),
                getString(R.string.releicon_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cleared on either button. The positive one posts a new attempt with mode
                        // unchanged, so a failure of that attempt goes straight back to this
                        // dialog; the other button closes the screen.
                        sending = false;
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // start send
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    setIcon();
                                }
                            });
                        } else finish();
                    }
                });
    }

    protected void retrySetIcon() {
        // The connection is dropped on every failure before deciding what to do next.
        DeviceManager.getInstance().disconnectDevice();
        // With mode at 0, this allows three automatic retries 240 ms apart on the inherited
        // uiHandler before the dialog is shown.
        if (mode < 3 && !sending) {
            mode++;
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setIcon();
                }
            }, 240);
        } else {
            if (!sending)
                showSetError();
        }
    }

    protected void setIcon() {
        // Clearing sending here lets a failure of this attempt reach the retry logic in
        // retrySetIcon.
        sending = false;
        UiThreadHelper.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                // The dialog is shown through UiThreadHelper and stored in progressDialog, which
                // every callback below dismisses.
                progressDialog = DialogHelper.showProgressDialog(ReleIconActivity.this, getString(R.string.releicon_loading));
            }
        });

        DeviceManager.getInstance().setRelayIcon(this, getDeviceLink(), selectedIcon.getIconCode(), new DeviceManager.ResultCallback<Boolean>() {
            @Override
            public void onNeedPairing() {
                progressDialog.dismiss();
                DeviceManager.getInstance().showPairingRequired(ReleIconActivity.this, getDeviceLink());
            }

            @Override
            public void onSuccessDevice(ControlDevice cd, Boolean result) {
                progressDialog.dismiss();

                Intent intent = new Intent(ReleIconActivity.this, MainActivity.class);
                startActivity(intent);
                // MainActivity is started before the close-link action is sent and this screen
                // finishes.
                sendCloseLinkAction();

                finish();
            }

            @Override
            public void onError() {
                progressDialog.dismiss();
                retrySetIcon();
            }
        });
    }

}
