/*
 * Shows the terms with a single accept button. A tap stores the acceptance in PrefStore and closes
 * the screen, without returning a result.
 */
package it.cybenex.app.and.ui.term;

import android.os.Bundle;
import android.view.View;

import it.cybenex.app.and.db.PrefStore;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.BaseActivity;

/**
 * First-run terms. MainActivity shows it until the terms are accepted and re-checks on resume.
 */
public class TermsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
        setTitle(R.string.terms_title);

        findViewById(R.id.accept_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is saved before finish, so MainActivity's check on resume finds the
                // terms accepted; leaving without tapping stores nothing.
                new PrefStore(TermsActivity.this).setTermsAccepted(true);
                finish();
            }
        });
    }
}
