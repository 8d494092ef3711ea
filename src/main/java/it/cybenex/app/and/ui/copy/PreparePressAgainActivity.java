/*
 * Sits between a press-again request and PressAgainActivity: the next button advances to that
 * screen, and a device disconnect here is reported as copy error 1.
 */
package it.cybenex.app.and.ui.copy;

import android.os.Bundle;
import android.view.View;

import it.cybenex.app.and.open.R;

public class PreparePressAgainActivity extends BaseCopyActivity {

    @Override
    protected void onDeviceDisconnected() {
        showCopyError(1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_prepare_press_again);
        setTitle(getString(R.string.preparepressagain_title));

        findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchNextStep(PressAgainActivity.class);
            }
        });
    }
}
