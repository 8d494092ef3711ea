/*
 * Lets the user check how well the link hears a device already paired to it, named by type and
 * serial. The scan button shows the working view and asks the control device to search for that
 * serial. After success, a background thread waits and then queries the scan result, and the RSSI
 * is reported as good, low or not found. busy runs from the search until showMessage or a pairing
 * prompt clears it, and view changes go through UiThreadHelper because the query runs on that
 * thread.
 */
package it.cybenex.app.and.ui.link;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.model.DeviceType;
import it.cybenex.app.and.model.link.LinkPairedDevice;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.request.link.GetScanDeviceResultRequest;
import it.cybenex.app.and.ui.LinkActivity;

import common.android.app.ui.helper.DialogHelper;
import common.android.app.ui.helper.UiThreadHelper;

import pl.droidsonroids.gif.GifImageView;

/**
 * Checks how well the link hears an already paired device. The flow is searchLinkDevice, then a 12
 * s wait, then one scan-result query. Unlike the pairing screen there are no retries, and any
 * failure shows the communication error.
 */
public class CheckDeviceSignalActivity extends LinkActivity {

    /**
     * The device being checked, read from the arg-paired-device extra in onCreate; its serial and
     * type drive the title, the messages and the animation.
     */
    protected LinkPairedDevice pairedDevice;
    /**
     * Set only by startSignalScan and cleared by showMessage and the onNeedPairing handlers;
     * onBackPressed does nothing while it is true.
     */
    protected boolean busy;

    @Override
    public void onBackPressed() {
        if (!busy) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_check_device_signal);

        this.lockScreen();
        // The extra is required: every method below reads pairedDevice.
        this.pairedDevice = (LinkPairedDevice) this.getIntent().getSerializableExtra("arg-paired-device");
        DeviceType devicetype = DeviceType.fromRaw(this.pairedDevice.getDeviceType());
        // DeviceType.fromRaw maps the raw type value; the title joins its name and the serial with
        // a single space.
        String title = devicetype.toString() + " " + Integer.toString(this.pairedDevice.getSerial());
        this.setTitle(title);
        final String message = String.format(this.getString(R.string.checkdevicesignal_message), this.pairedDevice.getSerial());
        ((TextView) this.findViewById(R.id.message_textview)).setText(message);
        this.findViewById(R.id.scan_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CheckDeviceSignalActivity.this.startSignalScan();
            }
        });
    }

    /**
     * Runs once on the thread started by checkSignalAfterDelay. It disconnects first, then turns
     * the scan result into a single message for showMessage.
     */
    protected void checkSignal() {
        DeviceManager.getInstance().startScan(CheckDeviceSignalActivity.this, CheckDeviceSignalActivity.this.getControlDevice(), new DeviceManager.ResultCallback<GetScanDeviceResultRequest.ScannedDevice>() {

            @Override
            public void onNeedPairing() {
                CheckDeviceSignalActivity.this.busy = false;
                DeviceManager.getInstance().showPairingRequired(CheckDeviceSignalActivity.this, CheckDeviceSignalActivity.this.getControlDevice());
            }

            @Override
            public void onSuccessDevice(ControlDevice device, final GetScanDeviceResultRequest.ScannedDevice scanned) {
                DeviceManager.getInstance().disconnectDevice();
                GetScanDeviceResultRequest.ScanDeviceResult result = scanned.result;
                if (result == GetScanDeviceResultRequest.ScanDeviceResult.DeviceFound) {
                    // Strict cut: -89 is reported as good and -90 as low; both messages are given
                    // the serial and the RSSI.
                    if (scanned.rssi > -90) {
                        String message = String.format(CheckDeviceSignalActivity.this.getString(R.string.checkdevicesignal_device_signal_good), CheckDeviceSignalActivity.this.pairedDevice.getSerial(), scanned.rssi);
                        CheckDeviceSignalActivity.this.showMessage(message);
                    } else {
                        String message = String.format(CheckDeviceSignalActivity.this.getString(R.string.checkdevicesignal_device_signal_low), CheckDeviceSignalActivity.this.pairedDevice.getSerial(), scanned.rssi);
                        CheckDeviceSignalActivity.this.showMessage(message);
                    }
                } else if (result == GetScanDeviceResultRequest.ScanDeviceResult.DeviceNotFound) {
                    // The not-found message takes the same two arguments, serial and RSSI, as the
                    // others.
                    String message = String.format(CheckDeviceSignalActivity.this.getString(R.string.checkdevicesignal_device_not_found), CheckDeviceSignalActivity.this.pairedDevice.getSerial(), scanned.rssi);
                    CheckDeviceSignalActivity.this.showMessage(message);
                } else if (result == GetScanDeviceResultRequest.ScanDeviceResult.Running) {
                    // A scan still Running after the wait shares the communication error with any
                    // other result.
                    CheckDeviceSignalActivity.this.showMessage(CheckDeviceSignalActivity.this.getString(R.string.checkdevicesignal_communication_error));
                } else {
                    CheckDeviceSignalActivity.this.showMessage(CheckDeviceSignalActivity.this.getString(R.string.checkdevicesignal_communication_error));
                }
            }

            @Override
            public void onError() {
                CheckDeviceSignalActivity.this.busy = false;
                CheckDeviceSignalActivity.this.showMessage(CheckDeviceSignalActivity.this.getString(R.string.checkdevicesignal_communication_error));
            }
        });
    }

    /**
     * Returns to the idle view from onCreate after every outcome, success included: busy is
     * cleared, the dialog is shown, and the views are reset on the UI thread.
     */
    protected void showMessage(String message) {
        this.busy = false;
        DialogHelper.showMessage(this, message, null);
        UiThreadHelper.runOnUiThread(this, new Runnable() {

            @Override
            public void run() {
                CheckDeviceSignalActivity.this.findViewById(R.id.scan_button).setVisibility(View.VISIBLE);
                CheckDeviceSignalActivity.this.findViewById(R.id.animation_gifimageview).setVisibility(View.GONE);
                CheckDeviceSignalActivity.this.lockScreen();
                String message = String.format(CheckDeviceSignalActivity.this.getString(R.string.checkdevicesignal_message), CheckDeviceSignalActivity.this.pairedDevice.getSerial());
                ((TextView) CheckDeviceSignalActivity.this.findViewById(R.id.message_textview)).setText(message);
            }
        });
    }

    /**
     * Begins a check: it posts the scanning view, sets busy and sends the search for
     * pairedDevice's serial. Success leads to checkSignal 12 s later, and failure ends at once in
     * showMessage.
     */
    protected void startSignalScan() {
        UiThreadHelper.runOnUiThread(this, new Runnable() {

            @Override
            public void run() {
                CheckDeviceSignalActivity.this.findViewById(R.id.scan_button).setVisibility(View.GONE);
                // Only Solo devices get the scanning animation; other types show the GIF view with
                // its current drawable.
                if (DeviceType.isSolo(CheckDeviceSignalActivity.this.pairedDevice.getDeviceType())) {
                    ((GifImageView) CheckDeviceSignalActivity.this.findViewById(R.id.animation_gifimageview)).setImageResource(R.drawable.link_solo_scanning);
                } else if (DeviceType.isDory(CheckDeviceSignalActivity.this.pairedDevice.getDeviceType())) {
                    // no scanning animation for Dory devices
                }
                CheckDeviceSignalActivity.this.findViewById(R.id.animation_gifimageview).setVisibility(View.VISIBLE);
                // unlockScreen while scanning; showMessage calls lockScreen again afterwards.
                CheckDeviceSignalActivity.this.unlockScreen();
                String message = String.format(CheckDeviceSignalActivity.this.getString(R.string.checkdevicesignal_scanning), CheckDeviceSignalActivity.this.pairedDevice.getSerial());
                ((TextView) CheckDeviceSignalActivity.this.findViewById(R.id.message_textview)).setText(message);
            }
        });
        // busy is set before the request goes out, so a callback that clears it is not overwritten
        // afterwards.
        this.busy = true;
        DeviceManager.getInstance().searchLinkDevice(this, this.getControlDevice(), this.pairedDevice.getSerial(), new DeviceManager.ResultCallback<Boolean>() {

            @Override
            public void onNeedPairing() {
                CheckDeviceSignalActivity.this.busy = false;
                DeviceManager.getInstance().showPairingRequired(CheckDeviceSignalActivity.this, CheckDeviceSignalActivity.this.getControlDevice());
            }

            @Override
            public void onSuccessDevice(ControlDevice device, Boolean data) {
                DeviceManager.getInstance().disconnectDevice();
                CheckDeviceSignalActivity.this.checkSignalAfterDelay(12000);
            }

            @Override
            public void onError() {
                CheckDeviceSignalActivity.this.busy = false;
                CheckDeviceSignalActivity.this.showMessage(CheckDeviceSignalActivity.this.getString(R.string.checkdevicesignal_communication_error));
            }
        });
    }

    /**
     * Sleeps on a new thread and then calls checkSignal on that thread; an interrupt just ends the
     * wait early.
     */
    protected void checkSignalAfterDelay(final long msecs) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Thread.sleep(msecs);
                } catch (@SuppressWarnings("unused") InterruptedException e) {
                    // ignore
                }
                CheckDeviceSignalActivity.this.checkSignal();
            }
        }).start();
    }
}
