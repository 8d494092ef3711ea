/*
 * Shows a confirmation screen titled with the control device's name. Its OK button starts
 * MainActivity and then calls sendCloseBaseAction.
 */
package it.cybenex.app.and.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import it.cybenex.app.and.open.R;

public class AddDoryActivity extends GateActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_dory);

        setTitle(getControlDevice().getName());

        findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // MainActivity is started before sendCloseBaseAction runs.
                startActivity(new Intent(AddDoryActivity.this, MainActivity.class));
                sendCloseBaseAction();
            }
        });
    }

}
