/*
 * Collects a phone number as a country prefix plus a local number. The states spinner and
 * prefix_array are matched by position: choosing a state copies its prefix into the editable
 * prefix field, and onCreate preselects one from the default locale. On submit both fields are
 * length-checked and joined with a leading "+". After the user confirms, RegistrationSmsActivity
 * opens with the number and prefix, and this activity finishes.
 */
package it.cybenex.app.and.ui.registration;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import common.android.app.ui.helper.DialogHelper;
import common.android.app.ui.helper.UiThreadHelper;

import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.BaseActivity;

import java.util.Locale;

public class RegistrationActivity extends BaseActivity {
    /**
     * Matched to state_array by index: spinner position i shows state i and fills in prefixes[i].
     */
    protected String[] prefixes;
    protected Spinner statesSpinner;
    protected EditText prefixEditText;
    protected EditText numberEditText;
    /**
     * Set by submitRegistration and read by goToSmsActivity once the user confirms.
     */
    protected String fullNumber;
    protected String prefix;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_registration);
        setTitle(R.string.registration_title);

        setupToolbar();

        prefixEditText = (EditText) findViewById(R.id.prefix_edittext);
        numberEditText = (EditText) findViewById(R.id.number_edittext);
        statesSpinner = (Spinner) findViewById(R.id.states_spinner);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.state_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        statesSpinner.setAdapter(adapter);
        prefixes = getResources().getStringArray(R.array.prefix_array);

        statesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                try {
                    // If a position has no matching prefix, the exception is swallowed and the
                    // field keeps its previous text.
                    prefixEditText.setText(prefixes[position]);
                } catch (Exception e) {
                    //ignore
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                prefixEditText.setText("");
            }
        });

        findViewById(R.id.register_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitRegistration();
            }
        });

        // Runs after the listener is attached, so the selection it triggers also fills the prefix
        // field.
        selectDefaultPrefix();
    }

    protected void selectDefaultPrefix() {

        // Locale equality is exact. "it" and "it_IT" select 39, but "it_CH" matches neither and
        // leaves the default spinner selection. Likewise "en" and "en_GB" select 44, while "en_US"
        // selects nothing.
        if (Locale.getDefault().equals(Locale.ITALIAN) || Locale.getDefault().equals(Locale.ITALY)) {
            selectPrefix("39");
        } else if (Locale.getDefault().equals(Locale.FRENCH) || Locale.getDefault().equals(Locale.FRANCE)) {
            selectPrefix("33");
        } else if (Locale.getDefault().equals(Locale.GERMAN) || Locale.getDefault().equals(Locale.GERMANY)) {
            selectPrefix("49");
        } else if (Locale.getDefault().equals(Locale.ENGLISH) || Locale.getDefault().equals(Locale.UK)) {
            selectPrefix("44");
        }
    }

    protected void goToSmsActivity() {
        openSmsActivity(fullNumber, prefix);
    }

    protected void selectState(final int position) {
        UiThreadHelper.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                statesSpinner.setSelection(position);
            }
        });
    }

    /**
     * Linear search for the first exact match. If the prefix is not in the array, the spinner is
     * left untouched.
     */
    protected void selectPrefix(String prefix) {
        for (int i = 0; i < prefixes.length; i++) {
            if (prefixes[i].equals(prefix)) {
                selectState(i);
                return;
            }
        }
    }

    protected void openSmsActivity(String number, String prefix) {
        Intent intent = new Intent(this, RegistrationSmsActivity.class);
        intent.putExtra("Extra_Number", number);
        intent.putExtra("Extra_Prefix", prefix);
        startActivity(intent);
        // Finishing drops the number screen from the back stack, so Back from the SMS step does
        // not return here.
        finish();
    }

    protected void submitRegistration() {
        String prefix = prefixEditText.getText().toString();
        String number = numberEditText.getText().toString();

        // Only lengths are checked: a prefix of at least 1 character and a number of at least 2.
        // For example, prefix "39" and number "3331234567" give prefix "+39" and fullNumber
        // "+393331234567".
        if (prefix.length() < 1 || number.length() < 2) {
            DialogHelper.showMessage(this, getString(R.string.registration_error_invalid_number), null);
            return;
        }

        this.prefix = "+" + prefix;
        this.fullNumber = "+" + prefix + number;

        String message = getString(R.string.registration_number_confirm_question);
        DialogHelper.showConfirmDialog(this, fullNumber, message,
                getString(R.string.registration_number_confirm_ok),
                getString(R.string.registration_number_confirm_no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button continues. Declining leaves the fields as
                        // entered so they can be edited.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            goToSmsActivity();
                        }
                    }
                });
    }
}
