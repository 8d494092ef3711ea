/*
 * Reads arg_first_start and arg_ssid from the launching intent, shows the SSID in the prompt and
 * sends the typed password once the connect button is pressed with a non-empty value. After the
 * device accepts the credentials, the connection is dropped and a background thread waits 12 s
 * before the first wifi-state read, then 5 s between later reads. One progress dialog, held in
 * connectingDialog, stays open across all reads until a callback ends the flow. Every error
 * message has a button that closes the screen.
 */
package it.cybenex.app.and.ui.link;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;

import common.android.app.ui.helper.DialogHelper;
import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.request.link.LinkWifiInfo;
import it.cybenex.app.and.ui.DeviceActivity;

/**
 * Sends the SSID and password to the device through setLinkWifi, then polls its wifi state until
 * connected, failed or out of attempts.
 */
public class InsertWifiPasswordActivity extends LinkBaseActivity {

    /**
     * Set from the intent extra arg_first_start (default false); when true, success continues to
     * AddDeviceToLinkActivity instead of only closing this screen.
     */
    protected boolean firstStart;
    protected String ssid;
    /**
     * Shared by connectWifi and every checkConnectionState pass; it is assigned when the
     * connection starts and dismissed by whichever callback ends the flow.
     */
    protected Dialog connectingDialog;

    protected void showConnectionSuccess()
    {
        DialogHelper.showMessage(this, getString(R.string.insertwifipassword_connection_success), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (firstStart)
                {
                    // Only on a first start does success lead to AddDeviceToLinkActivity, which
                    // receives this screen's control device.
                    Intent intent = new Intent(InsertWifiPasswordActivity.this, AddDeviceToLinkActivity.class);
                    intent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, getControlDevice());
                    startActivity(intent);
                }
                // The next screen is started before this one finishes, and sendCloseBroadcast
                // runs last.
                finish();
                sendCloseBroadcast();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insert_wifi_password);
        setTitle(R.string.insertwifipassword_title);

        lockScreen();

        firstStart = getIntent().getBooleanExtra("arg_first_start", false);
        ssid = getIntent().getStringExtra("arg_ssid");

        // The SSID is inserted into the localized message through String.format.
        String message = String.format(getString(R.string.insertwifipassword_message), ssid);
        TextView tv = (TextView)findViewById(R.id.message_textview);
        tv.setText(message);

        findViewById(R.id.connect_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextInputEditText tiet = (TextInputEditText) findViewById(R.id.password_textinput);
                String password = tiet.getText().toString();
                // An empty password is rejected with a message and nothing is sent; input made
                // only of spaces passes this check.
                if (password.length() == 0)
                {
                    DialogHelper.showMessage(InsertWifiPasswordActivity.this, getString(R.string.insertwifipassword_invalid_password), null);
                    return;
                }

                connectWifi(ssid, password);
            }
        });
    }

    protected void checkConnectionState(final int step)
    {
        // Reached from the thread started in scheduleConnectionCheck, not from the UI thread.
        DeviceManager.getInstance().getWifiInfo(this, getControlDevice(), new DeviceManager.ResultCallback<LinkWifiInfo>() {
            @Override
            public void onNeedPairing() {
                connectingDialog.dismiss();
                DeviceManager.getInstance().showPairingRequired(InsertWifiPasswordActivity.this, getControlDevice());
            }

            @Override
            public void onSuccessDevice(ControlDevice device, LinkWifiInfo result) {
                // disconnect
                DeviceManager.getInstance().disconnectDevice();

                // test state
                if (result.getWifiState() == LinkWifiInfo.WifiState.Connected)
                {
                    // Connected is tested first, so an error value is ignored once the state
                    // reports a connection.
                    connectingDialog.dismiss();
                    showConnectionSuccess();
                }
                else if (result.getWifiError() == LinkWifiInfo.WifiError.Generic) {
                    // show error
                    connectingDialog.dismiss();
                    // Each recognised WifiError ends polling with its own message; any other
                    // value, including no error at all, falls through to the retry branch below.
                    showConnectionError(getString(R.string.insertwifipassword_connection_error));
                }
                else if (result.getWifiError() == LinkWifiInfo.WifiError.InvalidCredentials) {
                    // show error
                    connectingDialog.dismiss();
                    showConnectionError(getString(R.string.insertwifipassword_credentials_error));
                }
                else if (result.getWifiError() == LinkWifiInfo.WifiError.NoApFound) {
                    // show error
                    connectingDialog.dismiss();
                    showConnectionError(getString(R.string.insertwifipassword_no_ap_error));
                }
                else {
                    // Reads run with step 0 through 7: steps 0 to 6 each schedule another, and
                    // step 7 gives up. That is at most eight reads, the first 12 s and the last
                    // about 47 s (12 + 7 × 5) after the credentials were accepted, not counting
                    // request time.
                    if (step <= 6)
                    {
                        scheduleConnectionCheck(step + 1, 5000);
                    }
                    else {
                        connectingDialog.dismiss();
                        showConnectionError(getString(R.string.insertwifipassword_connection_error));
                    }
                }
            }

            // Polling stops here: the progress dialog is closed and a generic error is shown.
            @Override
            public void onError() {
                connectingDialog.dismiss();
                showConnectionError(getString(R.string.insertwifipassword_connection_error));
            }
        });
    }

    protected void connectWifi(String ssid, String password)
    {
        // Kept in a field rather than a local because the dialog must outlive this call and be
        // closed by a later poll.
        connectingDialog = DialogHelper.showProgressDialog(this, getString(R.string.insertwifipassword_connecting));

        DeviceManager.getInstance().setLinkWifi(this, getControlDevice(), ssid, password, new DeviceManager.ResultCallback<Boolean>() {
            @Override
            public void onNeedPairing() {
                connectingDialog.dismiss();
                DeviceManager.getInstance().showPairingRequired(InsertWifiPasswordActivity.this, getControlDevice());
            }

            // Polling starts on any success response, whatever its Boolean value; the link is
            // disconnected first, and 12 s pass before the first state read.
            @Override
            public void onSuccessDevice(ControlDevice cd, Boolean result) {
                // disconnect
                DeviceManager.getInstance().disconnectDevice();

                // check wifi status
                scheduleConnectionCheck(0, 12000);
            }

            @Override
            public void onError() {
                connectingDialog.dismiss();
                showConnectionError(getString(R.string.insertwifipassword_connection_error));
            }
        });

    }

    protected void scheduleConnectionCheck(final int step, final int delay)
    {
        // schedule a new check after the given delay
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // Sleeping on a dedicated thread keeps the UI thread free; an interrupt only
                    // cuts the wait short, and the check still runs.
                    Thread.sleep(delay);
                } catch (InterruptedException e) {

                }

                checkConnectionState(step);
            }
        }).start();
    }

    protected void showConnectionError(String message)
    {
        DialogHelper.showMessage(this, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismissing the message ends the screen, whatever the error was.
                finish();
            }
        });
    }

}
