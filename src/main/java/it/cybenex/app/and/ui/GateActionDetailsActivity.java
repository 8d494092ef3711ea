/*
 * Lets the user inspect and edit one gate action of a DeviceSolo: rename it, change its icon, link
 * it with TAC, re-clone its remote or delete it. The action arrives as an intent extra. onResume
 * then swaps it for the entry with the same number from the device reloaded from DeviceStore, so
 * the screen shows the stored state each time it returns to the front. Rename and delete go
 * through DeviceManager callbacks that dismiss a progress dialog first. A failed rename is retried
 * automatically twice, 500 ms apart, and after that the user is asked.
 */
package it.cybenex.app.and.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import common.android.app.ui.helper.DialogHelper;
import common.android.app.ui.helper.UiThreadHelper;
import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.helper.IconResolver;
import it.cybenex.app.and.model.ActionSolo;
import it.cybenex.app.and.model.ControlAction;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.model.DeviceSolo;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.copy.LinkWithTACActivity;
import it.cybenex.app.and.ui.copy.PositionRemoteActivity;

public class GateActionDetailsActivity extends GateActivity {

    /**
     * Name currently shown in the title and the edit field; it holds the not-completed placeholder
     * when the stored name is invalid.
     */
    protected String actionName;
    /**
     * Counts automatic rename retries; once it reaches 2, retryRename asks the user instead of
     * retrying on its own.
     */
    protected int retryCount;

    protected Handler handler;
    /**
     * The action being edited, first from the extra and then replaced in onResume by the device's
     * own entry.
     */
    protected ActionSolo action;

    /**
     * Rebuilds the title, name field and remote details from action on the UI thread. The details
     * read "[type,subType] freq" followed by FM or AM. For example, type 2, subtype 1 and
     * frequency F on an AM remote give "[2,1] F AM".
     */
    protected void refreshView() {
        UiThreadHelper.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                EditText nameView = (EditText) findViewById(R.id.action_name_edittext);
                if (action.isNameInvalid()) {
                    actionName = getString(R.string.devicegatedetails_not_completed);
                }
                else {
                    actionName = action.getName();
                }
                setTitle(actionName);
                nameView.setText(actionName);
                // Save is turned off because the field now holds exactly the stored name.
                setSaveEnabled(false);
                String remoteDetails = "[" + (int) action.getRemoteType() + "," + (int) action.getRemoteSubType() + "] " +
                        action.getRemoteFreq();
                if (action.isRemoteIsFM())
                    remoteDetails += " FM";
                else
                    remoteDetails += " AM";
                ((TextView) findViewById(R.id.remote_details_textview)).setText(remoteDetails);
            }
        });
    }

    /**
     * Maps the icon code to a drawable through IconResolver and clears the button's selected
     * state.
     */
    protected void showIcon(int icon) {
        ImageView iconView = (ImageView) findViewById(R.id.change_icon_imagebutton);
        iconView.setImageResource(IconResolver.getIconRes(icon));
        iconView.setSelected(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_action_details);
        lockScreen();
        action = (ActionSolo) getIntent().getSerializableExtra("extra_action");
        final EditText nameEdit = (EditText) findViewById(R.id.action_name_edittext);
        // Both the typed and the stored name are mapped to the not-completed placeholder when
        // invalid. Typing another invalid name while the stored one is invalid therefore compares
        // equal and keeps Save off. Save is enabled only when the mapped names differ and the
        // mapped typed name is not empty.
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                String sName = s.toString();
                if (action.isNameInvalid(sName)) {
                    sName = getString(R.string.devicegatedetails_not_completed);
                }
                String lastName = action.getName();
                if (action.isNameInvalid()) {
                    lastName = getString(R.string.devicegatedetails_not_completed);
                }
                setSaveEnabled(!lastName.equals(sName) && sName.length() > 0);
            }
        });
        ImageView iconView = (ImageView) findViewById(R.id.change_icon_imagebutton);
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the icon picker for this device and action. On return, onResume rereads
                // the action from DeviceStore and shows its icon.
                Intent intent = new Intent(GateActionDetailsActivity.this, SelectActionIconActivity.class);
                intent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, getDeviceSolo());
                intent.putExtra("extra_action", action);
                startActivity(intent);
            }
        });
        View tacLinkButton = findViewById(R.id.tac_link_button);
        tacLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GateActionDetailsActivity.this, LinkWithTACActivity.class);
                intent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, getDeviceSolo());
                // The action number is passed as the gate number, and the extra marks the launch
                // as coming from settings.
                intent.putExtra("arg_action_gate_num", action.getNumber());
                intent.putExtra("extra_from_settings", true);
                startActivity(intent);
            }
        });
        // Needs controlDevice to be set and to be a DeviceSolo at this point. The TAC link row is
        // hidden when the reported system version is below 16.
        int version = ((DeviceSolo)controlDevice).getSystemInfo().getVersion();
        if (version < 16) {
            findViewById(R.id.tac_link_layout).setVisibility(View.GONE);
        }
        findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Invalid names on either side are mapped to the action_not_completed text before
                // comparing. An unchanged name returns without a message. Otherwise the new name
                // must be 3 to 20 characters long: "Gate" (4) starts a rename, while "Gt" (2)
                // shows the wrong-name message. Any exception here is only printed.
                try {
                    String newName = nameEdit.getText().toString();
                    if (action.isNameInvalid(newName)) {
                        newName = getString(R.string.action_not_completed);
                    }
                    String oldName = action.getName();
                    if (action.isNameInvalid(oldName)) {
                        oldName = getString(R.string.action_not_completed);
                    }
                    if (oldName.equals(newName)) {
                        return;
                    }
                    if (!oldName.equals(newName) &&
                            newName.length() >= 3 &&
                            newName.length() <= 20) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        // The soft keyboard is hidden before the rename request starts.
                        imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
                        renameAction(newName);
                    } else {
                        DialogHelper.showMessage(GateActionDetailsActivity.this,
                                getString(R.string.actiondetails_wrong_name),
                                null);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        findViewById(R.id.reclone_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-cloning asks for confirmation and, on the positive button only, opens
                // PositionRemoteActivity for this action number.
                DialogHelper.showConfirmDialog(GateActionDetailsActivity.this,
                        getString(R.string.actiondetails_reclone_warning),
                        getString(R.string.actiondetails_reclone_confirm),
                        getString(R.string.actiondetails_reclone_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // yes
                                    openRemoteSettings();
                                }
                            }
                        });
            }
        });
        findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deleting asks for confirmation and calls deleteAction only on the positive
                // button.
                DialogHelper.showConfirmDialog(GateActionDetailsActivity.this,
                        getString(R.string.actiondetails_delete_action_confirm),
                        getString(R.string.actiondetails_delete_confirm),
                        getString(R.string.actiondetails_delete_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // yes
                                    deleteAction();
                                }
                            }
                        });
            }
        });

        handler = new Handler();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The device is reloaded by the action's serial. The loop picks the first ActionSolo with
        // the same number and shows its icon, stores it and refreshes the view. If none matches,
        // the previous action and view are kept.
        setControlDevice(DeviceStore.get().getBySerial(action.getSerial()));
        for (ControlAction ca : getDeviceSolo().getActions()) {
            if (ca instanceof ActionSolo) {
                ActionSolo actionObj = (ActionSolo) ca;
                if (actionObj.getNumber() == action.getNumber()) {
                    showIcon(ca.getIcon());
                    action = actionObj;
                    refreshView();
                    break;
                }
            }
        }
    }

    protected void deleteAction() {
        final Dialog loading = DialogHelper.showProgressDialog(this, getString(R.string.loading));
        // Deletion goes through deleteAction with the action number. On success the screen
        // closes.
        DeviceManager.getInstance().deleteAction(this, getControlDevice(), action.getNumber(), new DeviceManager.ResultCallback<Boolean>() {
            @Override
            public void onNeedPairing() {
                loading.dismiss();
                DeviceManager.getInstance().showPairingRequired(GateActionDetailsActivity.this, getControlDevice());
            }

            @Override
            public void onSuccessDevice(ControlDevice cd, Boolean result) {
                loading.dismiss();
                finish();
            }

            @Override
            public void onError() {
                loading.dismiss();
                // The error dialog's retry button calls deleteAction again, and the user can
                // repeat this any number of times.
                showDeleteError();
            }
        });
    }

    protected void showDeleteError() {
        DialogHelper.showConfirmDialog(this, getString(R.string.actiondetails_delete_error),
                getString(R.string.actiondetails_delete_retry),
                getString(R.string.actiondetails_delete_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // yes
                            deleteAction();
                        }
                    }
                });
    }

    /**
     * The first two failures rerun renameAction after 500 ms, raising retryCount to 1 and then 2.
     * From the third failure on, a dialog lets the user retry by hand. retryCount stays at 2, so
     * every later failure goes straight to the dialog.
     */
    protected void retryRename(final String name) {
        if (retryCount < 2) {
            ++retryCount;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    renameAction(name);
                }
            }, 500);
        }
        else {
            DialogHelper.showConfirmDialog(this, getString(R.string.actiondetails_set_name_error),
                    getString(R.string.actiondetails_set_name_retry),
                    getString(R.string.actiondetails_set_name_cancel),
                    new SetNameRetryListener(this, name));
        }
    }

    protected void openRemoteSettings() {
        Intent intent = new Intent(this, PositionRemoteActivity.class);
        intent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, getDeviceSolo());
        intent.putExtra("arg_action_gate_num", action.getNumber());
        startActivity(intent);
    }

    /**
     * On success the new name is written to both the local action and the device's action list,
     * Save is turned off and the title is updated on the UI thread. Errors go to retryRename with
     * the same name.
     */
    protected void renameAction(final String name) {
        final Dialog loading = DialogHelper.showProgressDialog(this, getString(R.string.loading));
        DeviceManager.getInstance().renameDevice(this, getControlDevice(),
                action.getNumber(), name,
                new DeviceManager.ResultCallback<Boolean>() {
                    @Override
                    public void onNeedPairing() {
                        loading.dismiss();
                        DeviceManager.getInstance().showPairingRequired(GateActionDetailsActivity.this,
                                getControlDevice());
                    }

                    @Override
                    public void onSuccessDevice(ControlDevice cd, Boolean result) {
                        action.setName(name);
                        // The device's action is fetched by using the action number as a list
                        // index, so the list position must equal the action number.
                        ControlAction ca = getDeviceSolo().getActions().get(action.getNumber());
                        ca.setName(name);
                        loading.dismiss();
                        setSaveEnabled(false);
                        UiThreadHelper.runOnUiThread(GateActionDetailsActivity.this, new Runnable() {
                            @Override
                            public void run() {
                                setTitle(action.getName());
                            }
                        });
                    }

                    @Override
                    public void onError() {
                        loading.dismiss();
                        retryRename(name);
                    }
                });
    }

    /**
     * Always switches to the UI thread, so it can be called from DeviceManager callbacks as well
     * as from UI code.
     */
    protected void setSaveEnabled(final boolean enabled) {
        UiThreadHelper.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.save_button).setEnabled(enabled);
            }
        });
    }

    /**
     * Keeps the activity and the failed name. On the positive button it posts a SetNameRetryTask
     * to the activity's handler; any other button does nothing.
     */
    static class SetNameRetryListener implements DialogInterface.OnClickListener {

        final GateActionDetailsActivity activity;
        final String name;

        SetNameRetryListener(GateActionDetailsActivity activity, String name) {
            this.activity = activity;
            this.name = name;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // yes
                activity.handler.post(new SetNameRetryTask(this));
            }
        }

        /**
         * Reruns renameAction on the listener's activity with the listener's name.
         */
        static class SetNameRetryTask implements Runnable {

            final SetNameRetryListener listener;

            SetNameRetryTask(SetNameRetryListener listener) {
                this.listener = listener;
            }

            @Override
            public void run() {
                listener.activity.renameAction(listener.name);
            }

        }
    }

}
