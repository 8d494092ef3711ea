/*
 * Second step of a PIN change. It reads the first-entry value from an int extra, collects another
 * eight-digit entry, and submits both through DeviceManager.setMasterPin while a progress dialog
 * shows. The result comes back through PinResultCallback, which dismisses progressDialog and then
 * either calls goToSavePin or calls handleSubmitFailure. On failure the device is disconnected and
 * a retry-or-cancel dialog is offered, guarded by errorShown. Retrying resubmits the same two
 * values.
 */
package it.cybenex.app.and.ui.advanced;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import common.android.app.ui.helper.DialogHelper;
import common.android.app.ui.helper.UiThreadHelper;

import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.DeviceActivity;
import it.cybenex.app.and.ui.pairing.SavePinActivity;
import it.cybenex.app.and.ui.widget.Keyboard;
import it.cybenex.app.and.ui.widget.PasswordField;

import java.util.concurrent.atomic.AtomicInteger;

public class ConfirmChangePinActivity extends DeviceActivity {
    protected final static String logTag = ConfirmChangePinActivity.class.getSimpleName();
    /**
     * Key of the int extra that ChangePinActivity fills with the first entry.
     */
    public static String controlPinExtra = "arg_control_pin";

    /**
     * Assigned on the UI thread in submitPin and dismissed by each PinResultCallback outcome.
     */
    protected Dialog progressDialog;
    protected PasswordField passwordField;
    protected StringBuilder pinBuffer;
    /**
     * First-entry value from the intent. It is sent as the control PIN, and the value typed here
     * is sent as the new PIN.
     */
    protected int controlPin;
    /**
     * True while the retry dialog shows, so failures arriving meanwhile open no second one.
     */
    protected boolean errorShown;

    private void appendDigit(int digit) {
        if (pinBuffer.length() < 8) {
            pinBuffer.append(Integer.toString(digit));
            passwordField.setPassword(pinBuffer.toString());
        }
    }

    private void deleteDigit() {
        if (pinBuffer.length() > 0) {
            pinBuffer.deleteCharAt(pinBuffer.length() - 1);
            passwordField.clearPassword(pinBuffer.toString());
        }
    }

    protected void goToSavePin(int pin) {
        Intent i = new Intent(this, SavePinActivity.class);
        i.putExtra(ARG_CONTROL_DEVICE, getControlDevice());
        // The new PIN and a true flag go to SavePinActivity under these exact keys.
        i.putExtra("pin_ext", pin);
        i.putExtra("hust_go_back", true);

        startActivity(i);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_change_pin);
        setTitle(getString(R.string.confirmchangepin_title));

        lockScreen();

        // Falls back to 0 when the extra is absent.
        controlPin = getIntent().getIntExtra(controlPinExtra, 0);

        passwordField = (PasswordField) findViewById(R.id.password_widget);

        Keyboard keyboard = (Keyboard) findViewById(R.id.custom_keyboard);
        keyboard.setOnKeyboardKeyListener(new Keyboard.KeyboardKeyListener() {
            @Override
            public void onDigitPressed(int digit) {
                appendDigit(digit);
            }

            @Override
            public void onDeletePressed() {
                deleteDigit();
            }

            @Override
            public void onDonePressed() {
                String s = pinBuffer.toString();
                // Fewer than eight digits is rejected, as on the first screen.
                if (s.length() < 8) {
                    DialogHelper.showMessage(ConfirmChangePinActivity.this,
                            getString(R.string.confirmchangepin_wrong_pin),
                            null);
                }
                else {
                    AtomicInteger pin = new AtomicInteger();
                    try {
                        pin.set(Integer.parseInt(s));
                        // An entry that parses to 0, such as "00000000", is rejected here as well.
                        if (pin.get() == 0) {
                            DialogHelper.showMessage(ConfirmChangePinActivity.this,
                                    getString(R.string.confirmchangepin_wrong_pin),
                                    null);
                            return;
                        }
                    }
                    catch (Exception e) {
                        DialogHelper.showMessage(ConfirmChangePinActivity.this,
                                getString(R.string.confirmchangepin_wrong_pin),
                                null);
                        return;
                    }
                    // Pin confirm OK, submit it to device
                    submitPin(controlPin, pin.get());
                }
            }
        });

        pinBuffer = new StringBuilder();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The progress dialog is created through UiThreadHelper and its handle is stored in
     * progressDialog for the callback to dismiss.
     */
    protected void submitPin(int controlPin, int newPin) {
        UiThreadHelper.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                progressDialog = DialogHelper.showProgressDialog(ConfirmChangePinActivity.this, getString(R.string.confirmchangepin_loading));
            }
        });
        // A fresh PinResultCallback is made for each submission and carries both values, so a
        // retry from the error dialog resends the same pair.
        DeviceManager.getInstance().setMasterPin(this, getControlDevice(), controlPin, newPin, new PinResultCallback(this, newPin, controlPin));
    }

    /**
     * Disconnects and shows an error dialog, to let user retry the operation
     */
    protected void handleSubmitFailure(int controlPin, int newPin) {
        // The device is disconnected on every failure, even when a retry dialog is already open.
        DeviceManager.getInstance().disconnectDevice();
        if (!errorShown) {
            showCommunicationError(controlPin, newPin);
        }
    }

    protected void showCommunicationError(final int controlPin, final int newPin) {
        // Set before the dialog appears, so failures reported while it is visible only disconnect.
        errorShown = true;

        DialogHelper.showConfirmDialog(ConfirmChangePinActivity.this,
                getString(R.string.confirmchangepin_communication_error),
                getString(R.string.confirmchangepin_retry),
                getString(R.string.confirmchangepin_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cleared before acting on the choice, so a failure of the retried
                        // submission can show the dialog again.
                        errorShown = false;
                        // Any button other than the positive one closes this screen without
                        // resubmitting.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // submit failed, retry to confirm the pin submission
                            submitPin(controlPin, newPin);
                        }
                        else {
                            // do nothing but exit without saving controlPin
                            finish();
                        }
                    }
                });
    }
}
