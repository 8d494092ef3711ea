/*
 * Collects an 8-digit PIN on a custom keyboard and uses it in one of two ways, chosen by the
 * boolean extra arg_ex_user. For an existing user, submitPin asks the device for a user role with
 * the PIN and the stored user ID. Success marks the device Admin in the store, makes it the
 * current device and moves on to LoadDeviceGateActivity, while failure disconnects and offers a
 * retry dialog. Otherwise the PIN goes to DevicePairingActivity as the master PIN. appendDigit and
 * deleteLastDigit keep enteredPin and the PasswordField in step.
 */
package it.cybenex.app.and.ui.pairing;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import common.android.util.log.Logger;

import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.model.SecurityData;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.DeviceActivity;
import it.cybenex.app.and.ui.LoadDeviceGateActivity;
import it.cybenex.app.and.ui.widget.Keyboard;
import it.cybenex.app.and.ui.widget.PasswordField;
import common.android.app.ui.helper.DialogHelper;
import common.android.app.ui.helper.UiThreadHelper;

import java.util.concurrent.atomic.AtomicInteger;

public class InsertPinActivity extends DeviceActivity {
    protected static final String logTag = InsertPinActivity.class.getSimpleName();

    /**
     * Holds the digits typed so far, never more than 8. It is created at the end of onCreate,
     * before any key can be pressed.
     */
    protected StringBuilder enteredPin;
    protected Dialog loadingDialog;
    protected boolean isExistingUser;
    protected PasswordField passwordField;

    protected boolean errorDialogShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insert_pin);
        setTitle(getString(R.string.insertpin_title));

        lockScreen();

        // When the extra is absent this is false, which sends the PIN to pairing rather than to
        // submitPin.
        isExistingUser = getIntent().getBooleanExtra("arg_ex_user", false);

        passwordField = (PasswordField) findViewById(R.id.password_widget);

        Keyboard keyboard = (Keyboard) findViewById(R.id.custom_keyboard);
        keyboard.setOnKeyboardKeyListener(new Keyboard.KeyboardKeyListener() {

            @Override
            public void onDeletePressed() {
                deleteLastDigit();
            }

            @Override
            public void onDigitPressed(int number) {
                appendDigit(number);
            }

            @Override
            public void onDonePressed() {
                final String pinValue = enteredPin.toString();
                // appendDigit caps the buffer at 8, so only a full 8-digit PIN passes here. Seven
                // digits, for example, get the wrong-PIN message.
                if (pinValue.length() < 8) {
                    DialogHelper.showMessage(InsertPinActivity.this, getString(R.string.insertpin_wrong_pin), null);
                } else {
                    // A holder is used because a local assigned inside the try is not effectively
                    // final, so the Runnable below could not read it.
                    AtomicInteger pinIntValue = new AtomicInteger();
                    try {
                        // Eight decimal digits are at most 99999999, below Integer.MAX_VALUE, so
                        // this fails only on non-digit text. Leading zeros are dropped: 00012345
                        // becomes 12345.
                        pinIntValue.set(Integer.parseInt(pinValue));
                    } catch (Exception e) {
                        DialogHelper.showMessage(InsertPinActivity.this, getString(R.string.insertpin_wrong_pin), null);
                        return;
                    }

                    // run on Ui thread
                    UiThreadHelper.runOnUiThread(InsertPinActivity.this, new Runnable() {
                        @Override
                        public void run() {
                            if (isExistingUser) {
                                submitPin(pinIntValue.get());
                            } else {
                                openDevicePairing(pinIntValue.get());
                            }
                        }
                    });

                }
            }
        });

        enteredPin = new StringBuilder();
    }


    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.insert_pin_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.action_lost_pin:
                openRecoverPin();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Passes the same ControlDevice on, because RecoverPinActivity looks up the saved PIN by that
     * device's serial.
     */
    protected void openRecoverPin() {
        Intent intent = new Intent(this, RecoverPinActivity.class);
        intent.putExtra(ARG_CONTROL_DEVICE, getControlDevice());
        startActivity(intent);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    protected void showCommunicationError(final int pin) {
        // Set before the dialog and cleared when the user answers it, so failures arriving while
        // it shows open no second one.
        errorDialogShown = true;
        DialogHelper.showConfirmDialog(this,
                getString(R.string.insertpin_communication_error),
                getString(R.string.insertpin_retry),
                getString(R.string.insertpin_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        errorDialogShown = false;
                        // Any button other than retry closes the screen.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            submitPin(pin);         // retry submit
                        } else {
                            finish();               // cancel
                        }
                    }
                });
    }

    /**
     * Disconnects on every failure, even while a dialog is already up, but opens at most one retry
     * dialog at a time.
     */
    protected void handlePinFailure(final int pin) {
        DeviceManager.getInstance().disconnectDevice();
        if (!errorDialogShown)
            showCommunicationError(pin);
    }


    /**
     * Shows the progress dialog, then sends the PIN together with the user ID. Both callbacks
     * dismiss loadingDialog, and a retry from showCommunicationError comes back through here and
     * assigns a new one.
     */
    protected void submitPin(final int pin) {
        // show dialog
        UiThreadHelper.runOnUiThread(InsertPinActivity.this, new Runnable() {
            @Override
            public void run() {
                loadingDialog = DialogHelper.showProgressDialog(InsertPinActivity.this, getString(R.string.insertpin_loading));
            }
        });

        // submit pin
        final int userID = getControlDevice().getSecurityData().getUserID();
        DeviceManager.getInstance().requestUserRole(this, getControlDevice(), pin, userID, new DeviceManager.ValueCallback<Integer>() {
            @Override
            public void onError() {
                InsertPinActivity.this.loadingDialog.dismiss();
                handlePinFailure(pin);
            }

            @Override
            public void onSuccess(Integer resultValue) {
                Logger.debug(logTag, "user " + resultValue + " is now admin");
                // resultValue is only logged; the stored role is set to Admin and saved before the
                // device becomes current.
                getControlDevice().getSecurityData().setUserType(SecurityData.UserType.Admin);
                DeviceStore.get().addOrUpdate(InsertPinActivity.this, getControlDevice());

                // set performing device
                DeviceManager.getInstance().setCurrentDevice(getControlDevice());

                // disconnect
                DeviceManager.getInstance().disconnectDevice();

                InsertPinActivity.this.loadingDialog.dismiss();
                openLoadDeviceGate();
            }
        });
    }

    /**
     * sendCloseDeviceAction runs before the next screen starts. The extra ext_from_sett is set to
     * true, and finish removes this screen from the back stack.
     */
    protected void openLoadDeviceGate() {
        sendCloseDeviceAction();
        Intent intent = new Intent(this, LoadDeviceGateActivity.class);
        intent.putExtra(ARG_CONTROL_DEVICE, getControlDevice());
        intent.putExtra("ext_from_sett", true);
        startActivity(intent);
        finish();
    }

    /**
     * Unlike openLoadDeviceGate, this doesn't finish. Going back from pairing returns to this
     * screen with its digits still in enteredPin.
     */
    protected void openDevicePairing(int pin) {
        Intent intent = new Intent(this, DevicePairingActivity.class);
        intent.putExtra(ARG_CONTROL_DEVICE, getControlDevice());
        intent.putExtra(DevicePairingActivity.EXTRA_MASTER_PIN, pin);
        startActivity(intent);
    }

    /**
     * Digits after the eighth are ignored. The widget is given the whole buffer each time.
     */
    private void appendDigit(int digit) {
        // limit input
        if (enteredPin.length() < 8) {
            enteredPin.append(Integer.toString(digit));
            passwordField.setPassword(enteredPin.toString());
        }
    }

    /**
     * Does nothing on an empty buffer. Otherwise it drops the last digit and hands the shortened
     * string to the widget.
     */
    private void deleteLastDigit() {
        if (enteredPin.length() > 0) {
            enteredPin.deleteCharAt(enteredPin.length() - 1);
            passwordField.clearPassword(enteredPin.toString());
        }
    }

}
