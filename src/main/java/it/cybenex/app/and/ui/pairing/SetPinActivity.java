/*
 * Collects an eight-digit master PIN from an on-screen keypad and starts device pairing with it.
 * Key presses edit pinBuilder and mirror it into the password field. The done key checks the
 * digits and, if they pass, opens DevicePairingActivity with the PIN as an int extra and closes
 * this screen.
 */
package it.cybenex.app.and.ui.pairing;

import android.content.Intent;
import android.os.Bundle;

import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.DeviceActivity;
import it.cybenex.app.and.ui.widget.Keyboard;
import it.cybenex.app.and.ui.widget.PasswordField;
import common.android.app.ui.helper.DialogHelper;
import common.android.app.ui.helper.UiThreadHelper;

import java.util.concurrent.atomic.AtomicInteger;

public class SetPinActivity extends DeviceActivity {

    protected PasswordField passwordField;

    /**
     * Holds the typed digits. It is created at the end of onCreate, before any key press can reach
     * the listener.
     */
    protected StringBuilder pinBuilder;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_pin);

        setTitle(getString(R.string.setpin_title));

        lockScreen();


        passwordField = (PasswordField) findViewById(R.id.password_widget);

        passwordField.showPassword(this);

        ((Keyboard)findViewById(R.id.custom_keyboard)).setOnKeyboardKeyListener(new Keyboard.KeyboardKeyListener() {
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
                String pin = pinBuilder.toString();
                // appendDigit caps input at eight digits, so only a PIN of exactly eight digits
                // passes this check.
                if(pin.length() < 8) {
                    DialogHelper.showMessage(SetPinActivity.this, getString(R.string.setpin_wrong_pin), null);
                } else {
                    // A final holder lets the parsed value be read inside the Runnable below,
                    // which can only capture final locals.
                    final AtomicInteger temp = new AtomicInteger();
                    try {
                        // Eight digits always fit in an int, at most 99999999. Leading zeros are
                        // dropped, so "00001234" becomes 1234, while "00000000" parses to 0 and is
                        // refused.
                        temp.set(Integer.parseInt(pin));
                        if(temp.get() == 0) {
                            DialogHelper.showMessage(SetPinActivity.this, getString(R.string.setpin_wrong_pin), null);
                            return;
                        }
                    } catch (Exception e) {
                        DialogHelper.showMessage(SetPinActivity.this, getString(R.string.setpin_wrong_pin), null);
                        return;
                    }

                    UiThreadHelper.runOnUiThread(SetPinActivity.this, new Runnable() {
                        @Override
                        public void run() {
                            startPairing(temp.get());
                        }
                    });
                }
            }
        });

        pinBuilder = new StringBuilder();

    }

    protected void startPairing(int pin) {
        Intent pairing = new Intent(SetPinActivity.this, DevicePairingActivity.class);
        pairing.putExtra(ARG_CONTROL_DEVICE, getControlDevice());
        pairing.putExtra(DevicePairingActivity.EXTRA_MASTER_PIN, pin);
        startActivity(pairing);
        finish();
    }

    private void appendDigit(int digit) {
        // Presses beyond the eighth digit are ignored.
        if(pinBuilder.length() < 8) {
            pinBuilder.append(Integer.toString(digit));
            passwordField.setPassword(pinBuilder.toString());
        }
    }

    private void deleteDigit() {
        // Deleting from an empty PIN does nothing.
        if(pinBuilder.length() > 0) {
            pinBuilder.deleteCharAt(pinBuilder.length()-1);
            passwordField.clearPassword(pinBuilder.toString());
        }
    }

}
