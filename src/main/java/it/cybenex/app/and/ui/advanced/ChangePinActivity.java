/*
 * Collects a PIN on a custom keypad, mirroring each keystroke into a password field, and on Done
 * passes the parsed value on to ConfirmChangePinActivity. The current control device goes with it,
 * and this screen closes. pinBuffer and passwordField change together in appendDigit and
 * deleteDigit. The buffer is created at the end of onCreate, after the listener is installed, and
 * the listener reads it only when a key is pressed.
 */
package it.cybenex.app.and.ui.advanced;

import android.content.Intent;
import android.os.Bundle;

import common.android.app.ui.helper.DialogHelper;

import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.DeviceActivity;
import it.cybenex.app.and.ui.widget.Keyboard;
import it.cybenex.app.and.ui.widget.PasswordField;

import java.util.concurrent.atomic.AtomicInteger;

public class ChangePinActivity extends DeviceActivity {
    protected PasswordField passwordField;
    protected StringBuilder pinBuffer;

    private void appendDigit(int digit) {
        // Input is capped at eight digits, and any further presses are ignored, so Done can see at
        // most eight.
        if (pinBuffer.length() < 8) {
            pinBuffer.append(Integer.toString(digit));
            passwordField.setPassword(pinBuffer.toString());
        }
    }

    private void deleteDigit() {
        if (pinBuffer.length() > 0) {
            pinBuffer.deleteCharAt(pinBuffer.length() - 1);
            // clearPassword gets the remaining text, so the field shows one fewer character.
            passwordField.clearPassword(pinBuffer.toString());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pin);
        setTitle(getString(R.string.changepin_title));

        lockScreen();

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
                // Anything under eight digits is rejected with a message and the user stays here,
                // so with the cap in appendDigit only exactly eight digits get through.
                if (s.length() < 8) {
                    DialogHelper.showMessage(ChangePinActivity.this,
                            getString(R.string.changepin_wrong_pin),
                            null);
                }
                else {
                    AtomicInteger pin = new AtomicInteger();
                    try {
                        // Eight decimal digits always fit in an int. Leading zeros are lost, so
                        // "00001234" is passed on as 1234.
                        pin.set(Integer.parseInt(s));
                    }
                    catch (Exception e) {
                        DialogHelper.showMessage(ChangePinActivity.this,
                                getString(R.string.changepin_wrong_pin),
                                null);
                        return;
                    }
                    goToConfirm(pin.get());
                }
            }
        });

        // Created after the keyboard listener is set, which is harmless because the callbacks that
        // use it run only on later key presses.
        pinBuffer = new StringBuilder();
    }

    protected void goToConfirm(int pin) {
        Intent i = new Intent(this, ConfirmChangePinActivity.class);
        i.putExtra(ARG_CONTROL_DEVICE, getControlDevice());
        i.putExtra(ConfirmChangePinActivity.controlPinExtra, pin);

        startActivity(i);
        // finish removes this screen from the back stack, so leaving the confirmation screen does
        // not return here.
        finish();
    }
}
