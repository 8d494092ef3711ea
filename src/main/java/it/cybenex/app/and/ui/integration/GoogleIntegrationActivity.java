/*
 * Screen for the Google Home integration, with the same five actions as the Alexa screen wired in
 * onCreate. The guide button passes "google_home", which selects the Google page of the guide
 * screen. The PIN button passes "google", which selects the Google prompt and calls on the PIN
 * screen. The update button runs updateDevices, which shows a progress dialog while
 * NetworkController asks for a Google device refresh and reports the outcome. The last two buttons
 * open the Apple and Google account linking screens.
 */
package it.cybenex.app.and.ui.integration;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import it.cybenex.app.and.network.NetworkController;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.BaseActivity;
import it.cybenex.app.and.ui.registration.AppleAccountActivity;
import it.cybenex.app.and.ui.registration.GoogleAccountActivity;
import common.android.app.ui.helper.DialogHelper;

public class GoogleIntegrationActivity extends BaseActivity {

    //region activity lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_integration);
        setTitle(R.string.googleintegration_title);
        lockScreen();
        // The screen has no text input, so the soft keyboard is kept hidden.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        findViewById(R.id.guide_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(GoogleIntegrationActivity.this, IntegrationGuideActivity.class);
                // The guide key is "google_home", not the "google" used for the PIN screen; each
                // must match the value its target screen checks.
                intent.putExtra(IntegrationGuideActivity.ARG_GUIDE_TYPE, "google_home");
                startActivity(intent);
            }
        });

        findViewById(R.id.update_integrations_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                updateDevices();
            }
        });

        findViewById(R.id.set_pin_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                Intent intent = new Intent(GoogleIntegrationActivity.this, InsertIntegrationPinActivity.class);
                // Must equal GOOGLE_TYPE in InsertIntegrationPinActivity; any other value leaves
                // that screen's done and remove actions sending nothing.
                intent.putExtra(InsertIntegrationPinActivity.ARG_INTEGRATION_TYPE, "google");
                startActivity(intent);
            }
        });
        findViewById(R.id.link_apple_account_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                Intent intent = new Intent(GoogleIntegrationActivity.this, AppleAccountActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.link_google_account_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                Intent intent = new Intent(GoogleIntegrationActivity.this, GoogleAccountActivity.class);
                startActivity(intent);
            }
        });
    }

    //endregion

    //region local methods

    protected void updateDevices() {

        // The dialog reference is kept so either callback can close it.
        final Dialog dialog = DialogHelper.showProgressDialog(GoogleIntegrationActivity.this, getString(R.string.googleintegration_loading));
        NetworkController.get().googleUpdateDevices(new NetworkController.OnResultNetworkListener<Boolean>() {

            @Override
            public void onSuccess(Boolean result) {

                // Dismissed in both callbacks before the message is shown, so the progress dialog
                // never outlives the request.
                dialog.dismiss();
                // The Boolean result is not inspected; any success callback shows the updated
                // message.
                DialogHelper.showMessage(GoogleIntegrationActivity.this, getString(R.string.googleintegration_devices_updated), null);
            }

            @Override
            public void onError() {

                dialog.dismiss();
                // On error only a message is shown; the screen stays open so the update can be
                // retried.
                DialogHelper.showMessage(GoogleIntegrationActivity.this, getString(R.string.googleintegration_network_error), null);
            }
        });
    }

    //endregion
}
