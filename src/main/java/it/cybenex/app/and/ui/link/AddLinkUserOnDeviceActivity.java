/*
 * Asks the user to add themselves to the device passed in under EXTRA_DEVICE_TO_ADD. On the button
 * press it shows a progress dialog and reads remote info from the link's control device through
 * DeviceManager. All three callbacks dismiss the dialog. The pairing-needed and error callbacks
 * show the same communication error, while success calls onUserAdded, which does nothing in this
 * class.
 */
package it.cybenex.app.and.ui.link;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import common.android.app.ui.helper.DialogHelper;
import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.request.ReadInfoRequest;
import it.cybenex.app.and.ui.LinkActivity;

public class AddLinkUserOnDeviceActivity extends LinkActivity {

    public static String EXTRA_DEVICE_TO_ADD = "arg_device_to_add";

    /* internal */ protected ControlDevice device;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup layout
        setContentView(R.layout.activity_add_link_user_on_device);
        setTitle(getControlDevice().getName());

        lockScreen();

        // The extra is required, because device.getName() is called below without a null check.
        device = (ControlDevice) getIntent().getSerializableExtra(EXTRA_DEVICE_TO_ADD);

        // Show initial message
        String messageText = getString(R.string.addlinkuserondevice_message);
        messageText = String.format(messageText, device.getName());
        TextView messageTextView = findViewById(R.id.message_textview);
        messageTextView.setText(messageText);

        // Listen
        findViewById(R.id.add_device_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addUserToDevice();
            }
        });
    }

    /* internal */ protected Dialog progressDialog;

    /**
     * progressDialog is kept in a field so that each of the three callbacks can dismiss it.
     */
    protected void addUserToDevice() {
        // Show progress
        progressDialog = DialogHelper.showProgressDialog(this, getString(R.string.addlinkuserondevice_adding_user));
        // The request goes to getControlDevice(), not to the device field, which only supplies the
        // message text.
        DeviceManager.getInstance().getRemoteInfo(this, getControlDevice(), new DeviceManager.ResultCallback<ReadInfoRequest.InfoResult>() {

            @Override
            public void onNeedPairing() {
                // Hide progress
                progressDialog.dismiss();
                DialogHelper.showMessage(AddLinkUserOnDeviceActivity.this, getString(R.string.addlinkuserondevice_communication_error), null);
            }

            @Override
            public void onSuccessDevice(ControlDevice device, ReadInfoRequest.InfoResult result) {
                // Hide progress
                progressDialog.dismiss();
                onUserAdded();
            }

            @Override
            public void onError() {
                // Hide progress
                progressDialog.dismiss();
                DialogHelper.showMessage(AddLinkUserOnDeviceActivity.this, getString(R.string.addlinkuserondevice_communication_error), null);
            }
        });
    }

    /**
     * Called only after a successful info read. Subclasses supply any follow-up step.
     */
    protected void onUserAdded() {
    }
}
