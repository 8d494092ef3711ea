/*
 * Offers to store the pairing PIN online once the user has accepted terms shown in a web dialog,
 * and then opens the next setup screen chosen by device type. If the stored user has no email, the
 * yes button first creates or updates the user with an email and chains into savePin on success.
 * Otherwise it calls savePin directly. Both paths share the loadingDialog field, and each success
 * ends in goToNextScreen. The no button skips the network calls and goes straight to
 * goToNextScreen.
 */
package it.cybenex.app.and.ui.pairing;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import it.cybenex.app.and.db.ControlUserStore;
import it.cybenex.app.and.model.ActionSolo;
import it.cybenex.app.and.model.ControlAction;
import it.cybenex.app.and.model.ControlUser;
import it.cybenex.app.and.model.DeviceDory;
import it.cybenex.app.and.model.DeviceSolo;
import it.cybenex.app.and.model.link.DeviceLink;
import it.cybenex.app.and.network.NetworkController;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.AddDoryActivity;
import it.cybenex.app.and.ui.AddRemotesActivity;
import it.cybenex.app.and.ui.LoadDeviceLinkActivity;
import it.cybenex.app.and.ui.SetDeviceNameActivity;
import it.cybenex.app.and.ui.DeviceActivity;
import common.android.app.ui.helper.DialogHelper;
import common.android.app.ui.helper.UiThreadHelper;

public class SavePinActivity extends DeviceActivity {

    protected static final String TAG = SavePinActivity.class.getSimpleName();


    /**
     * Set at the end of onCreate from whether the stored user lacks an email. It both hides the
     * email field and picks which save path the yes button takes.
     */
    protected boolean needEmail;
    /**
     * Shared by createUserAndSavePin and savePin, so the dialog opened for the user update is the
     * same one dismissed after the PIN call.
     */
    protected Dialog loadingDialog;

    /**
     * When true, goToNextScreen only finishes this screen and returns to the caller instead of
     * opening another setup screen.
     */
    protected boolean goBack;
    protected int pin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_pin);

        setTitle(R.string.savepin_title);

        // A missing extra yields 0, which is then sent to the server like any other PIN.
        pin = getIntent().getIntExtra("pin_ext", 0);
        goBack = getIntent().getBooleanExtra("hust_go_back", false);

        final View termsButton = findViewById(R.id.terms_button);

        findViewById(R.id.no_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToNextScreen();
            }
        });

        findViewById(R.id.yes_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The terms button's selected state serves as the acceptance flag, and only the
                // terms dialog below changes it.
                if(!termsButton.isSelected()) {
                    DialogHelper.showMessage(SavePinActivity.this, getString(R.string.savepin_terms_error), null);
                } else {
                    if (needEmail) {
                        final String email = ((EditText) findViewById(R.id.email_pin_edittext)).getText().toString();
                        // The empty check runs first. The platform email pattern then rejects
                        // anything not shaped like an address, such as "name@".
                        if ("".equals(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                            DialogHelper.showMessage(SavePinActivity.this, getString(R.string.savepin_no_email), null);
                        } else {
                            createUserAndSavePin(pin, email);
                        }
                    } else {
                        savePin(pin);
                    }
                }
            }
        });

        View.OnClickListener termsClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiThreadHelper.runOnUiThread(SavePinActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        final String url = getString(R.string.terms_pin_url);
                        DialogHelper.showWebConfirm(SavePinActivity.this, getString(R.string.savepin_terms_title), url,
                                getString(R.string.savepin_terms_accept), getString(R.string.savepin_terms_deny),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Only the positive button counts as acceptance. Any other
                                        // button unticks the checkbox, even if the terms were
                                        // accepted before.
                                        boolean accept = (which == DialogInterface.BUTTON_POSITIVE);
                                        termsButton.setSelected(accept);
                                        termsButton.setBackgroundResource(accept ? R.drawable.btn_check_on : R.drawable.btn_check_off);
                                    }
                                });
                    }
                });
            }
        };
        findViewById(R.id.terms_text_button).setOnClickListener(termsClickListener);
        // The text link and the checkbox open the same dialog, so the checkbox cannot be ticked
        // without going through it.
        termsButton.setOnClickListener(termsClickListener);

        ControlUser user = ControlUserStore.get().getUser();

        // Computed after the listeners are set. Clicks only arrive once onCreate has returned, so
        // the yes handler sees the final value.
        needEmail = user.getEmail() == null;
        if(!needEmail) {
            findViewById(R.id.email_pin_edittext).setVisibility(View.GONE);
        }
    }

    protected void savePin(final int pin) {
        // When called from createUserAndSavePin, the progress dialog is already showing, so this
        // reuses it rather than stacking a second one.
        if(loadingDialog == null || !loadingDialog.isShowing()) {
            loadingDialog = DialogHelper.showProgressDialog(SavePinActivity.this, getString(R.string.loading));
        }
        // The Boolean passed to onSuccess is not inspected, so any success moves on. onError keeps
        // the user on this screen with a message so they can press yes again.
        NetworkController.get().savePin(getControlDevice().getSerial(), pin, new NetworkController.OnResultNetworkListener<Boolean>() {
            @Override
            public void onSuccess(Boolean object) {
                loadingDialog.dismiss();
                goToNextScreen();
            }

            @Override
            public void onError() {
                loadingDialog.dismiss();
                DialogHelper.showMessage(SavePinActivity.this, getString(R.string.savepin_error), null);
            }
        });
    }

    /**
     * Sets the email on the stored user before the call. On success the returned user replaces the
     * stored one, and the PIN save follows with the progress dialog still open.
     */
    protected void createUserAndSavePin(final int pin, String email) {
        loadingDialog = DialogHelper.showProgressDialog(SavePinActivity.this, getString(R.string.loading));

        ControlUser user = ControlUserStore.get().getUser();
        user.setEmail(email);

        NetworkController.get().createUpdateUser(user, new NetworkController.OnResultNetworkListener<ControlUser>() {
            @Override
            public void onSuccess(ControlUser controlUser) {
                Log.d(TAG, "user: " + controlUser);
                ControlUserStore.get().setUser(controlUser);

                savePin(pin);
            }

            @Override
            public void onError() {
                loadingDialog.dismiss();
                DialogHelper.showMessage(SavePinActivity.this, getString(R.string.savepin_error), null);
            }
        });

    }

    /**
     * Picks the next screen from the device's runtime type and then finishes this activity. A
     * device of none of the three checked types simply closes the screen.
     */
    protected void goToNextScreen() {
        if(goBack) {
            finish();
            return;
        }
        // Every action of a DeviceSolo is cast to ActionSolo. If any action is cloned, the user
        // goes to add remotes; otherwise the user goes straight to naming. An empty action list
        // counts as having no clone.
        if (getControlDevice() instanceof DeviceSolo) {
            boolean hasSolo = true;
            for (ControlAction controlAction : getControlDevice().getActions()) {
                ActionSolo actionSolo = (ActionSolo) controlAction;
                if (actionSolo.isCloned()) {
                    hasSolo = false;
                    break;
                }
            }

            if (hasSolo) {
                Intent addRemotes = new Intent(SavePinActivity.this, SetDeviceNameActivity.class);
                addRemotes.putExtra(ARG_CONTROL_DEVICE, getControlDevice());
                startActivity(addRemotes);
            } else {
                Intent addRemotes = new Intent(SavePinActivity.this, AddRemotesActivity.class);
                addRemotes.putExtra(ARG_CONTROL_DEVICE, getControlDevice());
                startActivity(addRemotes);
            }
        } else if (getControlDevice() instanceof DeviceDory) {
            // Only a Dory still named exactly "Dory" goes to naming. Any other name goes to
            // AddDoryActivity.
            if("Dory".equals(getControlDevice().getName())) {
                Intent addRemotes = new Intent(SavePinActivity.this, SetDeviceNameActivity.class);
                addRemotes.putExtra(ARG_CONTROL_DEVICE, getControlDevice());
                startActivity(addRemotes);
            } else {
                Intent setDevice = new Intent(SavePinActivity.this, AddDoryActivity.class);
                setDevice.putExtra(ARG_CONTROL_DEVICE, getControlDevice());
                startActivity(setDevice);
            }
        } else if (getControlDevice() instanceof DeviceLink) {
            // Links that need Wi-Fi go to naming first. Others go directly to loading the link.
            if(((DeviceLink) getControlDevice()).isNeedWifi()) {
                Intent setName = new Intent(SavePinActivity.this, SetDeviceNameActivity.class);
                setName.putExtra(ARG_CONTROL_DEVICE, getControlDevice());
                startActivity(setName);
            } else {
                Intent loadLink = new Intent(SavePinActivity.this, LoadDeviceLinkActivity.class);
                loadLink.putExtra(ARG_CONTROL_DEVICE, getControlDevice());
                startActivity(loadLink);
            }
        }

        finish();
    }

}
