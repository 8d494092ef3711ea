/*
 * Shows a menu of voice-assistant integrations and routes each of its three buttons to another
 * screen. Two buttons open their own integration activities, and the third opens the shared guide
 * activity, telling it which guide to show through a string extra.
 */
package it.cybenex.app.and.ui.integration;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.BaseActivity;

public class IntegrationsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_integrations);
        setTitle(R.string.integrations_title);
        lockScreen();

        findViewById(R.id.google_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(IntegrationsActivity.this, GoogleIntegrationActivity.class));
            }
        });
        findViewById(R.id.alexa_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(IntegrationsActivity.this, AlexaIntegrationActivity.class));
            }
        });
        findViewById(R.id.siri_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(IntegrationsActivity.this, IntegrationGuideActivity.class);
                // This string extra is the only input this screen gives the guide activity, and
                // only this button sets a guide type.
                intent.putExtra("arg_guide_type", "siri");
                startActivity(intent);
            }
        });
    }

}
