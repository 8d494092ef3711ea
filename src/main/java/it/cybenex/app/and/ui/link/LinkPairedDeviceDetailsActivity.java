/*
 * Shows one paired device, read from the arg-paired-device extra, and offers three actions: delete
 * it from the link, start an update on it, or open CheckDeviceSignalActivity. Delete and update
 * each retry automatically on error using the inherited mode counter before asking the user, and
 * each user-started attempt resets mode. An update sends the command, drops the connection, waits
 * 22 s on a background thread and then reads the update state every 5 s until it completes or
 * fails. progressDialog stays open through the whole update cycle and is closed by the callback
 * that ends it.
 */
package it.cybenex.app.and.ui.link;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import common.android.app.ui.helper.DialogHelper;
import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.model.DeviceType;
import it.cybenex.app.and.model.link.LinkPairedDevice;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.request.link.GetUpdateDeviceInfoResultRequest;
import it.cybenex.app.and.ui.DeviceActivity;
import it.cybenex.app.and.ui.LinkActivity;
import it.cybenex.app.and.ui.LoadDeviceLinkActivity;

public class LinkPairedDeviceDetailsActivity extends LinkActivity {

    /**
     * Deserialized from the intent in onCreate; its serial and device type address every delete
     * and update request.
     */
    protected LinkPairedDevice pairedDevice;
    /**
     * Created at the end of onCreate; confirm and retry callbacks post through it, so the next
     * attempt runs after the dialog callback has returned.
     */
    protected Handler handler;
    /**
     * Opened by startUpdate and reused by checkUpdateStatus, which runs from a background thread,
     * so the callback that ends the cycle dismisses it.
     */
    protected Dialog progressDialog;

    protected void confirmDelete()
    {
        DialogHelper.showConfirmDialog(this, getString(R.string.linkpaireddevicedetails_delete_ask),
                getString(R.string.linkpaireddevicedetails_delete_ask_confirm),
                getString(R.string.linkpaireddevicedetails_delete_ask_undo), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    // start delete
                    mode = 0;
                    // mode was zeroed just above so the new attempt gets its full set of automatic
                    // retries; the delete itself is posted rather than run inline.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            deleteDevice();
                        }
                    });
                }
            }
        });
    }

    /**
     * mode is reused here as a read-error counter: startUpdate sets it to 0, and each failed read
     * raises it and tries again after 250 ms while it is below 2. Starting from 0, three failed
     * reads during one update end with an error message. A Running result schedules another read
     * in 5 s without touching mode.
     */
    protected void checkUpdateStatus()
    {
        DeviceManager.getInstance().updateDeviceInfo(this, getControlDevice(), new DeviceManager.ResultCallback<GetUpdateDeviceInfoResultRequest.UpdateDeviceResult>() {
            @Override
            public void onNeedPairing() {
                progressDialog.dismiss();
                DeviceManager.getInstance().showPairingRequired(LinkPairedDeviceDetailsActivity.this, getControlDevice());
            }

            @Override
            public void onSuccessDevice(ControlDevice device, GetUpdateDeviceInfoResultRequest.UpdateDeviceResult result) {

                if (result == GetUpdateDeviceInfoResultRequest.UpdateDeviceResult.Running)
                {
                    // schedule again
                    scheduleUpdateCheck(5 * 1000);
                }
                else if (result == GetUpdateDeviceInfoResultRequest.UpdateDeviceResult.NotUpdatingDevice) {
                    // NotUpdatingDevice and Error end the same way: the dialog closes and the
                    // generic check-error message is shown, with no disconnect.
                    progressDialog.dismiss();
                    showUpdateCheckError();
                }
                else if (result == GetUpdateDeviceInfoResultRequest.UpdateDeviceResult.Error) {
                    progressDialog.dismiss();
                    showUpdateCheckError();
                }
                else if (result == GetUpdateDeviceInfoResultRequest.UpdateDeviceResult.UpdateCompleted)
                {
                    // disconnect
                    DeviceManager.getInstance().disconnectDevice();

                    // Only UpdateCompleted disconnects before the dialog closes and the done
                    // message appears.
                    progressDialog.dismiss();
                    showUpdateDone();
                }
            }

            @Override
            public void onError() {

                if (mode < 2)
                {
                    mode++;
                    scheduleUpdateCheck(250);
                }
                else {
                    progressDialog.dismiss();
                    showUpdateCheckError();
                }
            }
        });
    }

    protected void deleteDevice()
    {
        // The dialog is local to each attempt and dismissed in every callback, so each automatic
        // retry shows a fresh one.
        final Dialog dialog = DialogHelper.showProgressDialog(this, getString(R.string.linkpaireddevicedetails_loading));

        DeviceManager.getInstance().deletePairedDevice(this, getDeviceLink(), pairedDevice.getSerial(), pairedDevice.getDeviceType(), new DeviceManager.ResultCallback<Boolean>() {
            @Override
            public void onNeedPairing() {
                dialog.dismiss();
                DeviceManager.getInstance().showPairingRequired(LinkPairedDeviceDetailsActivity.this, getDeviceLink());
            }

            @Override
            public void onSuccessDevice(ControlDevice cd, Boolean result) {
                dialog.dismiss();
                // go back to load
                Intent intent = new Intent(LinkPairedDeviceDetailsActivity.this, LoadDeviceLinkActivity.class);
                // LoadDeviceLinkActivity gets the link device plus ext_go_back set to true, and
                // this screen finishes so it does not stay in the back stack.
                intent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, getDeviceLink());
                intent.putExtra("ext_go_back", true);
                startActivity(intent);

                finish();
            }

            @Override
            public void onError() {
                dialog.dismiss();
                // Failures go through retryDelete, which decides between an automatic retry and
                // asking the user.
                retryDelete();
            }
        });
    }

    protected void showUpdateCheckError()
    {
        DialogHelper.showMessage(this, getString(R.string.linkpaireddevicedetails_updating_check_error), null);
    }

    protected void retryDelete()
    {
        // While mode is below 3, deletion is retried after 240 ms. Starting from 0, that gives
        // three automatic retries (four attempts) before the user is asked. The user's retry
        // resets mode.
        if (mode < 3)
        {
            mode++;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    deleteDevice();
                }
            }, 240);
        }
        else {
            // ask for retry
            DialogHelper.showConfirmDialog(this, getString(R.string.linkpaireddevicedetails_delete_error), getString(R.string.linkpaireddevicedetails_delete_retry),
                    getString(R.string.linkpaireddevicedetails_delete_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if (which == DialogInterface.BUTTON_POSITIVE)
                    {
                        // start send
                        mode = 0;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                deleteDevice();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Same scheme as retryDelete, but for the update command: while mode is below 3 it is raised
     * and startUpdate runs again after 240 ms, giving four sends in all before the user is asked.
     * The user's retry zeroes mode.
     */
    protected void retryUpdate()
    {
        if (mode < 3)
        {
            mode++;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startUpdate();
                }
            }, 240);
        }
        else {
            // ask for retry
            DialogHelper.showConfirmDialog(this, getString(R.string.linkpaireddevicedetails_updating_error), getString(R.string.linkpaireddevicedetails_updating_retry),
                    getString(R.string.linkpaireddevicedetails_updating_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if (which == DialogInterface.BUTTON_POSITIVE)
                    {
                        // start send
                        mode = 0;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                startUpdate();
                            }
                        });
                    }
                }
            });
        }
    }

    protected void showUpdateDone()
    {
        DialogHelper.showMessage(this, getString(R.string.linkpaireddevicedetails_updating_done), null);
    }

    protected void startUpdate()
    {
        // A new dialog is assigned on each attempt; on a retry, the previous one was already
        // dismissed by the error callback that led here.
        progressDialog = DialogHelper.showProgressDialog(this, getString(R.string.linkpaireddevicedetails_updating_device));

        DeviceManager.getInstance().sendDoryCommand(this, getDeviceLink(), pairedDevice.getSerial(),
                pairedDevice.getDeviceType(), new DeviceManager.ResultCallback<Boolean>(){
            @Override
            public void onNeedPairing() {
                progressDialog.dismiss();
                DeviceManager.getInstance().showPairingRequired(LinkPairedDeviceDetailsActivity.this, getDeviceLink());
            }

            @Override
            public void onSuccessDevice(ControlDevice cd, Boolean result) {
                // disconnect
                DeviceManager.getInstance().disconnectDevice();
                // Zeroed after a successful send so the read-error count in checkUpdateStatus
                // starts fresh, however many send retries were used.
                mode = 0;
                // check update after some time
                scheduleUpdateCheck(22000);
            }

            @Override
            public void onError() {
                progressDialog.dismiss();
                retryUpdate();
            }
        });
    }

    /**
     * Sleeps on a new thread, so checkUpdateStatus runs off the UI thread; an interrupt ends the
     * wait early, and the check runs anyway.
     */
    protected void scheduleUpdateCheck(final long delay)
    {
        // delay a new execute
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                }
                checkUpdateStatus();
            }
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        lockScreen();

        setContentView(R.layout.activity_link_paired_device_details);

        // The extra must be present, because its type and serial are read straight away for the
        // title.
        pairedDevice = (LinkPairedDevice)getIntent().getSerializableExtra("arg-paired-device");

        // fromRaw turns the stored type code into a DeviceType; the title is that value's
        // toString, a space, then the serial.
        DeviceType deviceType = DeviceType.fromRaw(pairedDevice.getDeviceType());

        setTitle(deviceType.toString() + " " + Integer.toString(pairedDevice.getSerial()));

        findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDelete();
            }
        });

        findViewById(R.id.update_info_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each press of the update button starts with a clean retry count.
                mode = 0;
                startUpdate();
            }
        });

        findViewById(R.id.check_signal_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LinkPairedDeviceDetailsActivity.this, CheckDeviceSignalActivity.class);
                // Passes the inherited controlDevice field together with the paired device to the
                // signal screen.
                intent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, controlDevice);
                intent.putExtra("arg-paired-device", pairedDevice);
                startActivity(intent);
            }
        });


        // The handler is created last, but it is only used from click and dialog callbacks, which
        // cannot fire before onCreate returns.
        handler = new Handler();
    }
}
