/*
 * Collects a four-digit PIN from an on-screen keyboard and sends it to set or remove the Alexa or
 * Google integration PIN. The type string passed in the intent chooses the integration. Digit and
 * delete keys edit pinBuffer, which is mirrored into the PasswordField after each change. The done
 * key checks the length, parses the digits to an int and calls setAlexaPin or setGooglePin, while
 * the menu's remove action calls removeAlexaPin or removeGooglePin. Each network method shows a
 * progress dialog, dismisses it in both callbacks, and finishes the screen only after the user
 * acknowledges a success message.
 */
package it.cybenex.app.and.ui.integration;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import it.cybenex.app.and.network.NetworkController;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.BaseActivity;
import it.cybenex.app.and.ui.widget.Keyboard;
import it.cybenex.app.and.ui.widget.PasswordField;
import common.android.app.ui.helper.DialogHelper;
import common.android.app.ui.helper.UiThreadHelper;

import java.util.concurrent.atomic.AtomicInteger;

public class InsertIntegrationPinActivity extends BaseActivity {

    /**
     * These two values are compared against the intent extra, so callers must pass exactly "alexa"
     * or "google".
     */
    private static final String ALEXA_TYPE = "alexa";
    private static final String GOOGLE_TYPE = "google";

    /**
     * Intent extra key under which the calling screen passes the integration type.
     */
    protected static final String ARG_INTEGRATION_TYPE = "arg_integ_type";

    protected PasswordField passwordField;
    /**
     * Holds the digits typed so far, from zero to four characters; the done key reads the PIN from
     * here, while passwordField only displays it.
     */
    protected StringBuilder pinBuffer;
    /**
     * Read from the intent in onCreate; if it is null or unknown, the prompt keeps its layout text
     * and neither done nor remove sends anything.
     */
    protected String integrationType;

    //region activity lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insert_integration_pin);
        setTitle(getString(R.string.insertintegrationpin_title));
        lockScreen();

        integrationType = getIntent().getStringExtra(ARG_INTEGRATION_TYPE);
        if (ALEXA_TYPE.equals(integrationType)) {

            ((TextView)findViewById(R.id.insert_pin_textview)).setText(R.string.insertintegrationpin_insert_pin_alexa);
        }
        else if (GOOGLE_TYPE.equals(integrationType)) {

            ((TextView)findViewById(R.id.insert_pin_textview)).setText(R.string.insertintegrationpin_insert_pin_google);
        }

        passwordField = (PasswordField)findViewById(R.id.password_widget);
        // Four matches the cap in appendDigit and the length check on done, so the field, the
        // buffer and the validation agree.
        passwordField.setMaxPwdLenght(4);
        passwordField.setupViews(this);

        ((Keyboard)findViewById(R.id.custom_keyboard)).setOnKeyboardKeyListener(new Keyboard.KeyboardKeyListener() {

            @Override
            public void onDigitPressed(int digit) {

                appendDigit(digit);
            }

            @Override
            public void onDonePressed() {

                // pinBuffer is created at the end of onCreate, but key callbacks only arrive after
                // onCreate returns, so it is set by the time this runs.
                final String pin = pinBuffer.toString();
                // A PIN with fewer than four digits is rejected with the wrong-PIN message and
                // nothing is sent.
                if (pin.length() < 4) {

                    DialogHelper.showMessage(InsertIntegrationPinActivity.this, getString(R.string.insertintegrationpin_wrong_pin), null);
                }
                else {

                    // The AtomicInteger serves as a final holder, so the Runnable below can read a
                    // value assigned inside the try block.
                    final AtomicInteger pinValue = new AtomicInteger();
                    try {

                        // Leading zeros are dropped by the conversion: the typed PIN 0042 is sent
                        // as the int 42.
                        pinValue.set(Integer.parseInt(pin));
                    }
                    catch (Exception ex) {

                        // Shows the same wrong-PIN message as a short PIN and returns, so no
                        // request is made.
                        DialogHelper.showMessage(InsertIntegrationPinActivity.this, getString(R.string.insertintegrationpin_wrong_pin), null);
                        return;
                    }

                    UiThreadHelper.runOnUiThread(InsertIntegrationPinActivity.this, new Runnable() {

                        @Override
                        public void run() {

                            // Dispatch depends on integrationType; when neither constant matches,
                            // the Runnable does nothing.
                            if (ALEXA_TYPE.equals(integrationType)) {

                                setAlexaPin(pinValue.get());
                            }
                            else if (GOOGLE_TYPE.equals(integrationType)) {

                                setGooglePin(pinValue.get());
                            }
                        }
                    });
                }
            }

            @Override
            public void onDeletePressed() {

                deleteDigit();
            }
        });

        // Starts empty; every digit or delete press edits this one buffer for the life of the
        // screen.
        pinBuffer = new StringBuilder();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.insert_integration_pin_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_remove_pin) {

            // Removal needs no typed digits; it acts only on the integration type from the intent.
            if (ALEXA_TYPE.equals(integrationType)) {

                removeAlexaPin();
            }
            else if (GOOGLE_TYPE.equals(integrationType)) {

                removeGooglePin();
            }

            // Returns true even when the type matches neither constant, so the item always counts
            // as handled.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //endregion

    //region local methods

    private void appendDigit(int digit) {

        // A fifth digit is ignored, which keeps the buffer at most four characters long.
        if (pinBuffer.length() < 4) {

            pinBuffer.append(Integer.toString(digit));
            // The field receives the whole buffer, not just the new digit, so it always reflects
            // the current length.
            passwordField.setPassword(pinBuffer.toString());
        }
    }

    private void deleteDigit() {

        // Delete on an empty buffer does nothing.
        if (pinBuffer.length() > 0) {

            pinBuffer.deleteCharAt(pinBuffer.length() - 1);
            passwordField.clearPassword(pinBuffer.toString());
        }
    }

    protected void setAlexaPin(int pin) {

        // The dialog reference is captured so both callbacks can dismiss it.
        final Dialog dialog = DialogHelper.showProgressDialog(this, getString(R.string.insertintegrationpin_loading));
        NetworkController.get().setAlexaPinCode(pin, new NetworkController.OnResultNetworkListener<Boolean>() {

            @Override
            public void onSuccess(Boolean result) {

                dialog.dismiss();
                // finish runs only from the message's click handler, so the screen closes when the
                // user confirms, not when the request returns.
                DialogHelper.showMessage(InsertIntegrationPinActivity.this, getString(R.string.insertintegrationpin_pincode_set), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        finish();
                    }
                });
            }

            @Override
            public void onError() {

                dialog.dismiss();
                // On failure the screen stays open with the typed PIN still in the buffer, so done
                // can be pressed again.
                DialogHelper.showMessage(InsertIntegrationPinActivity.this, getString(R.string.insertintegrationpin_communication_error), null);
            }
        });
    }

    protected void setGooglePin(int pin) {

        final Dialog dialog = DialogHelper.showProgressDialog(this, getString(R.string.insertintegrationpin_loading));
        // Same flow as setAlexaPin, sending the PIN through the Google call.
        NetworkController.get().setGooglePinCode(pin, new NetworkController.OnResultNetworkListener<Boolean>() {

            @Override
            public void onSuccess(Boolean result) {

                dialog.dismiss();
                DialogHelper.showMessage(InsertIntegrationPinActivity.this, getString(R.string.insertintegrationpin_pincode_set), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        finish();
                    }
                });
            }

            @Override
            public void onError() {

                dialog.dismiss();
                DialogHelper.showMessage(InsertIntegrationPinActivity.this, getString(R.string.insertintegrationpin_communication_error), null);
            }
        });
    }

    protected void removeAlexaPin() {

        final Dialog dialog = DialogHelper.showProgressDialog(this, getString(R.string.insertintegrationpin_loading));
        // Same progress and dismissal pattern as setting a PIN; on success the screen closes once
        // the user acknowledges the removal message.
        NetworkController.get().removeAlexaPinCode(new NetworkController.OnResultNetworkListener<Boolean>() {

            @Override
            public void onSuccess(Boolean result) {

                dialog.dismiss();
                DialogHelper.showMessage(InsertIntegrationPinActivity.this, getString(R.string.insertintegrationpin_pincode_removed), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        finish();
                    }
                });
            }

            @Override
            public void onError() {

                dialog.dismiss();
                DialogHelper.showMessage(InsertIntegrationPinActivity.this, getString(R.string.insertintegrationpin_communication_error), null);
            }
        });
    }

    protected void removeGooglePin() {

        final Dialog dialog = DialogHelper.showProgressDialog(this, getString(R.string.insertintegrationpin_loading));
        // Google counterpart of removeAlexaPin, with the same callbacks and closing behaviour.
        NetworkController.get().removeGooglePinCode(new NetworkController.OnResultNetworkListener<Boolean>() {

            @Override
            public void onSuccess(Boolean result) {

                dialog.dismiss();
                DialogHelper.showMessage(InsertIntegrationPinActivity.this, getString(R.string.insertintegrationpin_pincode_removed), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        finish();
                    }
                });
            }

            @Override
            public void onError() {

                dialog.dismiss();
                DialogHelper.showMessage(InsertIntegrationPinActivity.this, getString(R.string.insertintegrationpin_communication_error), null);
            }
        });
    }

    //endregion
}
