/*
 * Lets the user type a destination phone number by hand. A country spinner fills the prefix field
 * from a prefix array matched by position, and the default locale preselects a country.
 * confirmNumber checks the lengths, builds "+" plus prefix plus number and asks for confirmation.
 * startCreateForNumber then rejects numbers already found in shares and opens ShareCreateActivity
 * with a one-contact list.
 */
package it.cybenex.app.and.ui.share;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import common.android.app.ui.helper.DialogHelper;
import common.android.app.ui.helper.UiThreadHelper;
import it.cybenex.app.and.model.Contact;
import it.cybenex.app.and.model.Share;
import it.cybenex.app.and.open.R;

import java.util.ArrayList;
import java.util.Locale;

public class ShareInsertUserManuallyActivity extends BaseShareActivity {

    protected EditText prefixEditText, numberEditText;
    protected Spinner countrySpinner;
    protected String fullNumber;
    protected String[] prefixes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share_insert_user_manually);
        setTitle(R.string.shareinsertusermanually_title);

        setupToolbar();

        prefixEditText = (EditText) findViewById(R.id.prefix_edittext);
        numberEditText = (EditText) findViewById(R.id.number_edittext);

        countrySpinner = (Spinner) findViewById(R.id.states_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.state_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(adapter);
        // Spinner position i maps to prefixes[i], so state_array and prefix_array must stay in the
        // same order.
        prefixes = getResources().getStringArray(R.array.prefix_array);

        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Any exception, such as a position past the end of prefixes, is swallowed, and
                // the prefix field keeps its previous text.
                try {
                    prefixEditText.setText(prefixes[i]);
                } catch (Exception e) {
                    //ignored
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
                confirmNumber();
            }
        });

        // Runs after the listener is set, so a preselected country also fills the prefix field.
        selectPrefixForLocale();
    }

    protected void selectPrefixForLocale() {
        // Only exact locale matches count: en_US equals neither ENGLISH nor UK, so nothing is
        // preselected for it.
        if (Locale.getDefault().equals(Locale.ITALIAN) || Locale.getDefault().equals(Locale.ITALY)) {
            selectPrefixCode("39"); //italy
        } else if (Locale.getDefault().equals(Locale.FRENCH) || Locale.getDefault().equals(Locale.FRANCE)) {
            selectPrefixCode("33"); //france
        } else if (Locale.getDefault().equals(Locale.GERMAN) || Locale.getDefault().equals(Locale.GERMANY)) {
            selectPrefixCode("49"); //germany
        } else if (Locale.getDefault().equals(Locale.ENGLISH) || Locale.getDefault().equals(Locale.UK)) {
            selectPrefixCode("44"); //uk
        }
    }

    protected void confirmNumber() {
        String prefix = prefixEditText.getText().toString();
        String number = numberEditText.getText().toString();

        // The prefix must have at least 1 character and the number at least 2. No other format
        // check happens here.
        if (prefix.length() < 1 || number.length() < 2) {
            DialogHelper.showMessage(this, getString(R.string.shareinsertusermanually_error_invalid_number), null);
            return;
        }

        // E.g. prefix "39" and number "12345" give "+3912345"; the text is used as typed, with no
        // trimming.
        fullNumber = "+" + prefix + number;

        DialogHelper.showConfirmDialog(this, fullNumber, getString(R.string.shareinsertusermanually_number_confirm_question),
                getString(R.string.shareinsertusermanually_number_confirm_ok),
                getString(R.string.shareinsertusermanually_number_confirm_no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (i == DialogInterface.BUTTON_POSITIVE) {
                            startCreateForNumber();
                        }
                    }
                });
    }

    protected void startCreateForNumber() {
        //check shares

        for (Share share : shares) {
            // This is an exact string match against fullNumber, so only identical text counts as
            // already shared.
            if (share.getDestinationPhoneNumber().equals(fullNumber)) {
                DialogHelper.showMessage(this, getString(R.string.shareinsertusermanually_number_already_shared), null);
                return;
            }
        }

        // The contact carries only the phone number.
        Contact contact = new Contact();
        contact.setPhone(fullNumber);

        ArrayList<Contact> cs = new ArrayList<Contact>();
        cs.add(contact);

        openWithContacts(ShareCreateActivity.class, device, cs);
    }

    protected void selectPrefixCode(String prefix) {
        // If no entry equals the prefix, the spinner selection is left unchanged.
        for (int i = 0; i < prefixes.length; i++) {
            if (prefixes[i].equals(prefix)) {
                selectSpinnerItem(i);
                return;
            }
        }
    }

    protected void selectSpinnerItem(final int pos) {
        // The selection is applied on the UI thread.
        UiThreadHelper.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                countrySpinner.setSelection(pos);
            }
        });
    }
}
