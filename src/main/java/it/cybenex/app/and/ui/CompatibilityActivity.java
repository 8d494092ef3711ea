/*
 * Builds a static screen: loads the compatibility layout, sets its title and calls the toolbar
 * setup that BaseActivity provides.
 */
package it.cybenex.app.and.ui;

import android.os.Bundle;

import it.cybenex.app.and.open.R;

/**
 * The devices the app works with.
 */
public class CompatibilityActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compatibility);
        setTitle(R.string.compatibility_title);
        setupToolbar();
    }
}
