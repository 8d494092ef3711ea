/*
 * Collects an eight-digit numeric PIN for the device being linked from a custom on-screen keyboard
 * and returns it to the caller as an int result. Digit and delete keys edit pinBuffer, and the
 * masked PasswordField is redrawn from the whole buffer after each change. The done key checks the
 * buffer and shows the same error dialog if it is too short or cannot be parsed. Otherwise it sets
 * RESULT_OK with the value under "pin_inserted_result" and finishes.
 */
package it.cybenex.app.and.ui.link;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import common.android.app.ui.helper.DialogHelper;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.LinkActivity;
import it.cybenex.app.and.ui.widget.Keyboard;
import it.cybenex.app.and.ui.widget.PasswordField;

import java.util.concurrent.atomic.AtomicInteger;

public class AddDeviceInsertPinActivity extends LinkActivity {
    /* internal */ protected PasswordField passwordField;
    /* internal */ protected StringBuilder pinBuffer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup layout
        setContentView(R.layout.activity_add_device_insert_pin);
        setTitle(getString(R.string.adddeviceinsertpin_title));

        lockScreen();

        // Show initial message
        String messageText = getString(R.string.adddeviceinsertpin_insert_pin);
        // targetDevice is inherited from LinkActivity, and its name fills the placeholder in the
        // prompt string.
        messageText = String.format(messageText, targetDevice.getName());
        TextView messageTextView = findViewById(R.id.message_textview);
        messageTextView.setText(messageText);

        // Find password field
        passwordField = findViewById(R.id.password_widget);

        // Listen to keyboard
        Keyboard keyboard = findViewById(R.id.custom_keyboard);
        keyboard.setOnKeyboardKeyListener(new Keyboard.KeyboardKeyListener() {
            @Override
            public void onDigitPressed(int digit) {
                appendDigit(digit);
            }

            @Override
            public void onDeletePressed() {
                deleteLastDigit();
            }

            @Override
            public void onDonePressed() {
                String pinString = pinBuffer.toString();
                // appendDigit caps the buffer at eight characters, so a short buffer is the only
                // length failure; for example "1234567" is rejected here.
                if (pinString.length() < 8) {
                    DialogHelper.showMessage(AddDeviceInsertPinActivity.this, getString(R.string.adddeviceinsertpin_wrong_pin), null);
                    return;
                }
                AtomicInteger pinAtomic = new AtomicInteger();
                try {
                    // Eight decimal digits always fit in an int (at most 99999999). Leading zeros
                    // are lost in the result, so "00001234" is returned as 1234.
                    pinAtomic.set(Integer.parseInt(pinString));
                } catch (Exception e) {
                    DialogHelper.showMessage(AddDeviceInsertPinActivity.this, getString(R.string.adddeviceinsertpin_wrong_pin), null);
                    return;
                }

                Intent intent = new Intent();
                intent.putExtra("pin_inserted_result", pinAtomic.get());
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // The buffer exists before the first key event arrives, because keyboard callbacks are
        // delivered on the main thread after onCreate returns.
        pinBuffer = new StringBuilder();
    }

    /**
     * Ignores any digit past the eighth, then redraws the password field from the full buffer
     * text.
     */
    private void appendDigit(int digit) {
        if (pinBuffer.length() < 8) {
            pinBuffer.append(Integer.toString(digit));
            passwordField.setPassword(pinBuffer.toString());
        }
    }

    /**
     * Does nothing on an empty buffer; otherwise it drops the last digit and passes the shortened
     * text to clearPassword.
     */
    private void deleteLastDigit() {
        if (pinBuffer.length() > 0) {
            pinBuffer.deleteCharAt(pinBuffer.length() - 1);
            passwordField.clearPassword(pinBuffer.toString());
        }
    }
}
