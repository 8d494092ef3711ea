/*
 * Enables web administration for the current control device using a code the user types. A button
 * click checks the code length, upper-cases it and picks a path by device type. Link devices get
 * the code through a single DeviceManager call. Other devices go through three steps: their info
 * is read, a web-admin user record is uploaded through NetworkController, and the device is then
 * connected to the service with the code. The progressDialog field is shared across these async
 * steps; it is shown at the start and closed by whichever callback ends the chain.
 */
package it.cybenex.app.and.ui.advanced;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;

import common.android.app.ui.helper.DialogHelper;

import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.model.WebAdminUserDevice;
import it.cybenex.app.and.model.link.DeviceLink;
import it.cybenex.app.and.network.NetworkController;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.request.ReadInfoRequest;
import it.cybenex.app.and.ui.GateActivity;

public class WebAdminActivity extends GateActivity {

    /**
     * Created by requestWebAdminAccess or enableWebAdminWithCode. On the non-link path it stays
     * open across three async calls and is dismissed only in connectDeviceToService or in a
     * failure branch.
     */
    protected Dialog progressDialog;

    protected EditText codeEditText;


    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setTitle(R.string.webadmin_title);
        setupToolbar();
        setContentView(R.layout.activity_webadmin);
        this.codeEditText = (EditText) findViewById(R.id.webadmin_code_edittext);
        findViewById(R.id.enable_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Holds the text exactly as typed. Upper-casing happens only when the code is
                // passed on, so the length check counts the raw characters.
                String upperCase = WebAdminActivity.this.codeEditText.getText().toString();
                // Codes under 6 characters are rejected here with no device or network call, and
                // there is no upper bound. For example, "ab12c" (5 characters) shows the
                // invalid-code message, while "ab12cd" is sent on as "AB12CD".
                if (upperCase.length() < 6) {
                    DialogHelper.showMessage(WebAdminActivity.this,  WebAdminActivity.this.getString(R.string.webadmin_code_invalid), null);
                } else if ( WebAdminActivity.this.getControlDevice() instanceof DeviceLink) {
                    // Only DeviceLink controls take the direct path. Every other ControlDevice
                    // goes through requestWebAdminAccess and the account registration chain.
                    WebAdminActivity.this.enableWebAdminWithCode(upperCase.toUpperCase());
                } else {
                    WebAdminActivity.this.requestWebAdminAccess(upperCase.toUpperCase());
                }
            }
        });
    }
    /**
     * First step of the non-link path: it reads the device info whose key and value feed
     * registerWebAdminUser. A pairing request and an error both end the flow with the same
     * communication-error message.
     */
    protected void requestWebAdminAccess(final String code) {
        this.progressDialog = DialogHelper.showProgressDialog(this, getString(R.string.loading));
        DeviceManager.getInstance().getRemoteData(this, getControlDevice(), new DeviceManager.ResultCallback<ReadInfoRequest.InfoResult>() {
            @Override
            public void onNeedPairing() {
                progressDialog.dismiss();
                DialogHelper.showMessage(WebAdminActivity.this, WebAdminActivity.this.getString(R.string.webadmin_communication_error), null);
            }

            @Override
            public void onSuccessDevice(ControlDevice remote, ReadInfoRequest.InfoResult remoteInfo) {
                // The dialog is deliberately left open here, because the chain continues. The
                // serial is read from the current control device.
                registerWebAdminUser(remoteInfo, getControlDevice().getSerial(), code);
            }

            @Override
            public void onError() {
                progressDialog.dismiss();
                DialogHelper.showMessage(WebAdminActivity.this, WebAdminActivity.this.getString(R.string.webadmin_communication_error), null);
            }
        });
    }
    /**
     * Builds the user record from the device info: the key is encoded with Base64 as the ltk,
     * and the value becomes the user ID. The record's serial is read from getControlDevice()
     * again. The serial argument is only passed on to connectDeviceToService.
     */
    protected void registerWebAdminUser(ReadInfoRequest.InfoResult infoResult, int serial, final String code) {
        WebAdminUserDevice webAdminUserDevice = new WebAdminUserDevice();
        webAdminUserDevice.setDeviceSerial(getControlDevice().getSerial());
        // NO_WRAP produces a single-line Base64 string with no line breaks inside the stored key.
        webAdminUserDevice.setLtk(Base64.encodeToString(infoResult.key, Base64.NO_WRAP));
        webAdminUserDevice.setUserID(infoResult.value);
        // A final copy of serial, which the listener below forwards to connectDeviceToService.
        final int i = serial;
        NetworkController.get().createUpdateWebAdminUserDevice(webAdminUserDevice, new NetworkController.OnResultNetworkListener<Boolean>() {
            @Override
            public void onSuccess(Boolean success) {
                // A false result is reported like a network failure, and the flow stops before the
                // code is ever sent to the service.
                if (success) {
                    WebAdminActivity.this.connectDeviceToService(i, code);
                } else {
                    progressDialog.dismiss();
                    DialogHelper.showMessage(WebAdminActivity.this, WebAdminActivity.this.getString(R.string.webadmin_network_error), null);
                }
            }

            @Override
            public void onError() {
                progressDialog.dismiss();
                DialogHelper.showMessage(WebAdminActivity.this, WebAdminActivity.this.getString(R.string.webadmin_network_error), null);
            }
        });
    }


    /**
     * Last step of the non-link path, and the only place that path dismisses the dialog on
     * success. Both a false result and an error are shown as an invalid code, unlike the earlier
     * steps, which report network or communication errors.
     */
    protected void connectDeviceToService(int serial, String code) {
        NetworkController.get().connectDeviceToService(serial, code, new NetworkController.OnResultNetworkListener<Boolean>() {
            @Override
            public void onSuccess(Boolean success) {
                WebAdminActivity.this.progressDialog.dismiss();
                if (success) {
                    DialogHelper.showMessage(WebAdminActivity.this, WebAdminActivity.this.getString(R.string.webadmin_success), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The screen closes only after the user acknowledges the success
                            // message.
                            WebAdminActivity.this.finish();
                        }
                    });
                } else {
                    DialogHelper.showMessage(WebAdminActivity.this, WebAdminActivity.this.getString(R.string.webadmin_code_invalid), null);
                }
            }

            @Override
            public void onError() {
                WebAdminActivity.this.progressDialog.dismiss();
                DialogHelper.showMessage(WebAdminActivity.this, WebAdminActivity.this.getString(R.string.webadmin_code_invalid), null);
            }
        });
    }

    /**
     * Link-device flow: a single setLinkWebAdminCode call carries the code. A false result means
     * the code was rejected, while errors and pairing problems are reported as communication
     * errors.
     */
    protected void enableWebAdminWithCode(String code) {
        progressDialog = DialogHelper.showProgressDialog(this, getString(R.string.loading));
        DeviceManager.getInstance().setLinkWebAdminCode(this, getControlDevice(), code, new DeviceManager.ResultCallback<Boolean>() {
            @Override
            public void onNeedPairing() {
                progressDialog.dismiss();
                DialogHelper.showMessage(WebAdminActivity.this, WebAdminActivity.this.getString(R.string.webadmin_communication_error), null);
            }

            @Override
            public void onSuccessDevice(ControlDevice remote, Boolean success) {
                // The dialog is dismissed here on every result, because this one call makes up the
                // whole link-device flow.
                progressDialog.dismiss();
                if (success) {
                    DialogHelper.showMessage(WebAdminActivity.this, WebAdminActivity.this.getString(R.string.webadmin_success), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            WebAdminActivity.this.finish();
                        }
                    });
                } else {
                    DialogHelper.showMessage(WebAdminActivity.this, WebAdminActivity.this.getString(R.string.webadmin_code_invalid), null);
                }
            }

            @Override
            public void onError() {
                progressDialog.dismiss();
                DialogHelper.showMessage(WebAdminActivity.this, WebAdminActivity.this.getString(R.string.webadmin_communication_error), null);
            }
        });
    }
}
