/*
 * Collects an eight-digit PIN on a custom keyboard and asks the device, through DeviceManager, to
 * delete an admin user with that PIN. Digits build up in pinBuffer and are mirrored into the
 * password field. Pressing done checks the length and parses the buffer before deleteUser runs.
 * The callback outcome decides what happens next: a true result reports the deletion to
 * NetworkController and returns the user id to the caller, false shows a wrong-PIN message, an
 * error offers a retry with the same PIN, and a pairing request hands over to the pairing prompt.
 */
package it.cybenex.app.and.ui.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import common.android.app.ui.helper.DialogHelper;
import common.android.app.ui.helper.UiThreadHelper;
import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.network.NetworkController;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.DeviceActivity;
import it.cybenex.app.and.ui.widget.Keyboard;
import it.cybenex.app.and.ui.widget.PasswordField;

import java.util.concurrent.atomic.AtomicInteger;

public class DeleteAdminActivity extends DeviceActivity {

    protected PasswordField passwordField;
    /**
     * Holds the digits typed so far, at most eight; it is created at the end of onCreate, before
     * any key can be pressed.
     */
    protected StringBuilder pinBuffer;

    /**
     * Id of the user to delete, read from the "arg_user_id" extra with 0 when absent; it is sent
     * to the device and returned as the result.
     */
    protected int userId;
    /**
     * Phone passed as "arg_user_phone"; it is trimmed before being reported to NetworkController.
     */
    protected String userPhone;

    protected Dialog progressDialog;

    /**
     * Reset at the start of every deleteUser call and set when the retry dialog appears, so one
     * attempt shows at most one communication-error dialog.
     */
    protected boolean errorShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_admin);
        setTitle(getString(R.string.deleteadmin_title));

        lockScreen();

        userId = getIntent().getIntExtra("arg_user_id",0);
        userPhone = getIntent().getStringExtra("arg_user_phone");

        passwordField = (PasswordField) findViewById(R.id.password_widget);

        Keyboard keyboard = (Keyboard) findViewById(R.id.custom_keyboard);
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
                final String code = pinBuffer.toString();

                // appendDigit stops at eight digits, so this check lets only a full eight-digit
                // PIN through; for example "1234" is rejected here.
                if (code.length()<8) {

                    DialogHelper.showMessage(DeleteAdminActivity.this,
                            getString(R.string.deleteadmin_wrong_pin),
                            null);

                    return;
                }

                final AtomicInteger codeInt = new AtomicInteger();


                try {
                    // Eight digits are at most 99999999, well within int range; leading zeros are
                    // dropped, so "00001234" is sent as 1234.
                    codeInt.set(Integer.parseInt(code));
                } catch (Exception e) {


                    DialogHelper.showMessage(DeleteAdminActivity.this,
                            getString(R.string.deleteadmin_wrong_pin),
                            null);

                    return;
                }

                deleteUser(codeInt.get());
            }
        });

        pinBuffer = new StringBuilder();
    }

    /**
     * Does nothing on an empty buffer; otherwise drops the last digit, so "123" becomes "12", and
     * passes the shorter text to the field.
     */
    private void deleteLastDigit() {
        if (pinBuffer.length()>0) {
            pinBuffer.deleteCharAt(pinBuffer.length()-1);
            passwordField.clearPassword(pinBuffer.toString());
        }
    }

    /**
     * Ignores presses once eight digits are stored, and refreshes the field with the whole buffer
     * after each accepted digit.
     */
    private void appendDigit(int digit) {
        if (pinBuffer.length()<8) {
            pinBuffer.append(Integer.toString(digit));
            passwordField.setPassword(pinBuffer.toString());
        }
    }

    protected void deleteUser(final int pin) {
        errorShown = false;

        // The progress dialog is created through UiThreadHelper, and the callbacks below dismiss
        // it only when it has been assigned.
        UiThreadHelper.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                progressDialog = DialogHelper.showProgressDialog(DeleteAdminActivity.this,
                        getString(R.string.userdetails_deleteting));
            }
        });

        DeviceManager.getInstance().deleteUserWithPin(this, getControlDevice(), userId, pin, new DeviceManager.ResultCallback<Boolean>() {
            @Override
            public void onError() {
                if (progressDialog!=null) progressDialog.dismiss();
                onDeleteError(pin);
            }

            @Override
            public void onSuccessDevice(ControlDevice controlDevice, Boolean result) {
                if (progressDialog!=null) progressDialog.dismiss();
                if (result) {
                    // The device accepted the PIN, so the deletion is reported with the device
                    // serial and the trimmed phone; the user id then goes back as
                    // "user_deleted_result" with RESULT_OK.
                    NetworkController.get().userDeleted(getControlDevice().getSerial(),userPhone.trim(),null);

                    Intent intent = new Intent();
                    intent.putExtra("user_deleted_result",userId);
                    setResult(Activity.RESULT_OK,intent);
                    finish();
                } else {
                    // A false result is treated as a rejected PIN rather than a communication
                    // failure, so no retry dialog is offered.
                    showWrongPinError();
                }
            }

            @Override
            public void onNeedPairing() {
                if (progressDialog!=null) progressDialog.dismiss();
                DeviceManager.getInstance().showPairingRequired(DeleteAdminActivity.this, getControlDevice());
            }
        });

    }

    /**
     * Disconnects on every error but shows the retry dialog only for the first error of the
     * current attempt.
     */
    protected void onDeleteError(int pin) {
        DeviceManager.getInstance().disconnectDevice();

        if (!errorShown)
            showCommunicationError(pin);
    }

    protected void showCommunicationError(final int pin) {
        errorShown = true;
        DialogHelper.showConfirmDialog(this, getString(R.string.deleteadmin_communication_error),
                getString(R.string.deleteadmin_retry),
                getString(R.string.deleteadmin_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry resends the same PIN through deleteUser, which clears errorShown
                        // again; any other button closes the activity.
                        if (which == Dialog.BUTTON_POSITIVE) {
                            deleteUser(pin);
                        } else {
                            finish();
                        }
                    }
                });
    }

    protected void showWrongPinError() {
        DeviceManager.getInstance().disconnectDevice();

        DialogHelper.showMessage(DeleteAdminActivity.this,
                getString(R.string.deleteadmin_wrong_pin),
                null);
    }
}
