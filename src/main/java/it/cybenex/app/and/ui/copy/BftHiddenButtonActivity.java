/*
 * Asks whether the remote has a hidden button and branches on the answer. Yes opens
 * BftPressHiddenButtonActivity and No opens BftPressTwoButtonsActivity, both with the same
 * remoteData. A device disconnect shows copy error 1.
 */
package it.cybenex.app.and.ui.copy;

import android.os.Bundle;
import android.view.View;

import it.cybenex.app.and.open.R;

public class BftHiddenButtonActivity extends BaseCopyActivity {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_bft_hidden_button);
        setTitle(getString(R.string.bfthiddenbutton_title));
        findViewById(R.id.no_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchWithRemoteData(BftPressTwoButtonsActivity.class, remoteData);
            }
        });
        findViewById(R.id.yes_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchWithRemoteData(BftPressHiddenButtonActivity.class, remoteData);
            }
        });
    }

    @Override
    protected void onDeviceDisconnected() {
        showCopyError(1);
    }
}
