/*
 * Shows the privacy policy, and a caller's boolean extra decides whether the accept button works
 * or is hidden. When the button works, a tap returns RESULT_OK and closes the screen, so the
 * caller can take that result as consent.
 */
package it.cybenex.app.and.ui.term;

import android.os.Bundle;
import android.view.View;

import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.BaseActivity;

/**
 * The privacy policy. With the extra policy_show_consent it asks for consent; without it the
 * policy is only read.
 */
public class PolicyActivity extends BaseActivity {

    public static final String EXTRA_SHOW_CONSENT = "policy_show_consent";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy);
        setTitle(R.string.policy_title);
        setupToolbar();

        View consent = findViewById(R.id.accept_button);
        // An intent without the extra reads as false, so the screen opens read-only.
        if (getIntent().getBooleanExtra(EXTRA_SHOW_CONSENT, false)) {
            consent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The result is set before finish so it reaches the caller; leaving any other
                    // way keeps the default RESULT_CANCELED.
                    setResult(RESULT_OK);
                    finish();
                }
            });
        } else {
            // GONE hides the button and also frees its space in the layout.
            consent.setVisibility(View.GONE);
        }
    }
}
