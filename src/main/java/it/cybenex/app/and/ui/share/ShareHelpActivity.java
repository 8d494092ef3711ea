/*
 * Shows the sharing help screen. Its start button moves on to ShareSelectUserActivity through
 * openWithShares with the current device; no other action is wired up here.
 */
package it.cybenex.app.and.ui.share;

import android.os.Bundle;
import android.view.View;

import it.cybenex.app.and.open.R;

public class ShareHelpActivity extends BaseShareActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_help);

        setTitle(getString(R.string.sharehelp_title));

        setupToolbar();

        findViewById(R.id.start_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWithShares(ShareSelectUserActivity.class, device);
            }
        });
    }
}
