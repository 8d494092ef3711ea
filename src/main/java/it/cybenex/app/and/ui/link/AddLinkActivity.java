/*
 * Shows a confirmation screen titled with the link's name; its OK button opens MainActivity and
 * then calls sendCloseLinkAction from LinkActivity.
 */
package it.cybenex.app.and.ui.link;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.LinkActivity;
import it.cybenex.app.and.ui.MainActivity;

public class AddLinkActivity extends LinkActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_link);
        setTitle(getControlDevice().getName());
        findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(AddLinkActivity.this, MainActivity.class));
                // Runs after MainActivity has already been requested, so the link flow is closed
                // once the next screen is on its way.
                sendCloseLinkAction();
            }
        });
    }
}
