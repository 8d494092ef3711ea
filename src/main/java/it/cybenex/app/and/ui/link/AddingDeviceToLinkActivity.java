/*
 * Walks the user through adding a target device to the link. A PIN is collected from a separate
 * activity, then the control device is asked to search for the target, the scan result is polled,
 * the device is paired with the PIN, the pair result is polled, and finally the paired list is
 * reloaded. Each network step goes through a DeviceManager callback, and the delayed steps run on
 * new background threads, so view changes are posted through UiThreadHelper. The fields pin,
 * retryCount and busy are shared by all steps. retryCount is reset before each polling phase, and
 * busy holds off the back key while a step is in progress.
 */
package it.cybenex.app.and.ui.link;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.model.DeviceDory;
import it.cybenex.app.and.model.DeviceSolo;
import it.cybenex.app.and.model.link.LinkPairedDevice;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.request.link.GetPairDeviceResultRequest;
import it.cybenex.app.and.request.link.GetScanDeviceResultRequest;
import it.cybenex.app.and.request.link.PairDeviceRequest;
import it.cybenex.app.and.ui.DeviceActivity;
import it.cybenex.app.and.ui.LinkActivity;

import java.util.List;

import common.android.app.ui.helper.DialogHelper;
import common.android.app.ui.helper.UiThreadHelper;

import pl.droidsonroids.gif.GifImageView;

/**
 * Guides adding a target device to the link. The flow is: searchLinkDevice, then a 12 s wait, then
 * the scan result; if the device is found close enough, pairDevice, then a 33 s wait, then the
 * pair result; on PairCompleted the paired list is reloaded and AddLinkActivity opens. Every
 * failure ends in showError, which puts the idle screen back.
 */
public class AddingDeviceToLinkActivity extends LinkActivity {

    /**
     * PIN returned by AddDeviceInsertPinActivity in onActivityResult and handed unchanged to
     * pairDevice; it is 0 until the first PIN result arrives.
     */
    protected int pin;
    /**
     * Retries used by the current step; every retrying onError handler retries only while it is
     * below 2, so a step runs at most three times, and it is set back to 0 before the next step
     * starts polling.
     */
    protected int retryCount;
    /**
     * Set only in startScan and cleared by showError and by every onNeedPairing handler;
     * onBackPressed ignores the back key while it is true.
     */
    protected boolean busy;

    /**
     * Queries the outcome of the pairing started by pairDevice and maps each result to its own
     * message; only PairCompleted moves on, to loadPairedDevices. It is reached from the thread
     * started by checkPairAfterDelay.
     */
    protected void checkPairResult() {
        DeviceManager.getInstance().getPairResult(this, this.getControlDevice(), new DeviceManager.ResultCallback<GetPairDeviceResultRequest.PairDeviceResult>() {

            @Override
            public void onNeedPairing() {
                // Clear busy so the back key works again once the pairing-required prompt takes
                // over.
                AddingDeviceToLinkActivity.this.busy = false;
                DeviceManager.getInstance().showPairingRequired(AddingDeviceToLinkActivity.this, AddingDeviceToLinkActivity.this.getControlDevice());
            }

            @Override
            public void onSuccessDevice(ControlDevice device, GetPairDeviceResultRequest.PairDeviceResult result) {
                // A result still Running after the 33 s wait is treated as a failure here, not
                // polled again.
                if (result == GetPairDeviceResultRequest.PairDeviceResult.Running) {
                    AddingDeviceToLinkActivity.this.showError(AddingDeviceToLinkActivity.this.getString(R.string.addingdevicetolink_pairing_generic_error));
                    return;
                }
                if (result == GetPairDeviceResultRequest.PairDeviceResult.NotPairingDevice) {
                    AddingDeviceToLinkActivity.this.showError(AddingDeviceToLinkActivity.this.getString(R.string.addingdevicetolink_communication_error));
                    return;
                }
                if (result == GetPairDeviceResultRequest.PairDeviceResult.ConnectionError) {
                    AddingDeviceToLinkActivity.this.showError(AddingDeviceToLinkActivity.this.getString(R.string.addingdevicetolink_too_far));
                    return;
                }
                if (result == GetPairDeviceResultRequest.PairDeviceResult.DecryptError) {
                    AddingDeviceToLinkActivity.this.showError(AddingDeviceToLinkActivity.this.getString(R.string.addingdevicetolink_pairing_decrypt_error));
                    return;
                }
                if (result == GetPairDeviceResultRequest.PairDeviceResult.InvalidData) {
                    AddingDeviceToLinkActivity.this.showError(AddingDeviceToLinkActivity.this.getString(R.string.addingdevicetolink_pairing_invalid_data_error));
                    return;
                }
                if (result == GetPairDeviceResultRequest.PairDeviceResult.NoMoreUsers) {
                    AddingDeviceToLinkActivity.this.showError(AddingDeviceToLinkActivity.this.getString(R.string.addingdevicetolink_pairing_no_more_users_error));
                    return;
                }
                if (result == GetPairDeviceResultRequest.PairDeviceResult.WrongResponse) {
                    AddingDeviceToLinkActivity.this.showError(AddingDeviceToLinkActivity.this.getString(R.string.addingdevicetolink_pairing_wrong_response_error));
                    return;
                }
                if (result == GetPairDeviceResultRequest.PairDeviceResult.PinError) {
                    AddingDeviceToLinkActivity.this.showError(AddingDeviceToLinkActivity.this.getString(R.string.addingdevicetolink_pairing_pin_error));
                    return;
                }
                // The one success path: refresh the link's paired list before this screen is left.
                if (result == GetPairDeviceResultRequest.PairDeviceResult.PairCompleted) {
                    AddingDeviceToLinkActivity.this.loadPairedDevices();
                    return;
                }
                // Any result not matched above is shown raw in a toast, posted to the UI thread
                // like every other view change here, then reported as the generic pairing error.
                UiThreadHelper.runOnUiThread(AddingDeviceToLinkActivity.this, new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(AddingDeviceToLinkActivity.this, "result: " + String.valueOf(result), Toast.LENGTH_SHORT).show();
                    }
                });
                AddingDeviceToLinkActivity.this.showError(AddingDeviceToLinkActivity.this.getString(R.string.addingdevicetolink_pairing_generic_error));
            }

            @Override
            public void onError() {
                // Query again 250 ms later while retryCount is below 2. pairDevice set it to 0 on
                // Running, so 0 → 1 → 2 allows three queries in all before the communication
                // error.
                int retryCount = AddingDeviceToLinkActivity.this.retryCount;
                if (retryCount < 2) {
                    retryCount++;
                    AddingDeviceToLinkActivity.this.retryCount = retryCount;
                    AddingDeviceToLinkActivity.this.checkPairAfterDelay(250);
                } else {
                    AddingDeviceToLinkActivity.this.showError(AddingDeviceToLinkActivity.this.getString(R.string.addingdevicetolink_communication_error));
                }
            }
        });
    }

    /**
     * Reads the outcome of the search sent by startScan. A found device with a strong enough
     * signal goes straight on to pairDevice with the stored pin, and every other outcome ends in
     * showError.
     */
    protected void checkScanResult() {

        DeviceManager.getInstance().startScan(this, this.getControlDevice(), new DeviceManager.ResultCallback<GetScanDeviceResultRequest.ScannedDevice>() {

            @Override
            public void onNeedPairing() {
                AddingDeviceToLinkActivity.this.busy = false;
                DeviceManager.getInstance().showPairingRequired(AddingDeviceToLinkActivity.this, AddingDeviceToLinkActivity.this.getControlDevice());
            }

            @Override
            public void onSuccessDevice(ControlDevice device, final GetScanDeviceResultRequest.ScannedDevice scanned) {

                GetScanDeviceResultRequest.ScanDeviceResult result = scanned.result;
                if (result == GetScanDeviceResultRequest.ScanDeviceResult.DeviceFound) {
                    // The raw RSSI is shown in a toast before the distance check decides anything.
                    UiThreadHelper.runOnUiThread(AddingDeviceToLinkActivity.this, new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(AddingDeviceToLinkActivity.this, "found rssi: " + scanned.rssi, Toast.LENGTH_SHORT).show();
                        }
                    });
                    // signal too weak to pair
                    if (scanned.rssi < -89) {
                        // The cut is strict: -89 still goes on to pairDevice, while -90 ends here
                        // with the too-far message.
                        AddingDeviceToLinkActivity.this.showError(AddingDeviceToLinkActivity.this.getString(R.string.addingdevicetolink_too_far));
                    } else {
                        // Serial, device type, address type and address all come from the scan
                        // result, not from targetDevice; only the pin comes from this activity.
                        AddingDeviceToLinkActivity.this.pairDevice(scanned.serial, scanned.deviceType, AddingDeviceToLinkActivity.this.pin, scanned.addrType, scanned.address);
                    }
                } else if (result == GetScanDeviceResultRequest.ScanDeviceResult.Running) {
                    // A scan still Running after the wait counts as a communication failure and is
                    // not polled again.
                    AddingDeviceToLinkActivity.this.showError(AddingDeviceToLinkActivity.this.getString(R.string.addingdevicetolink_communication_error));
                } else if (result == GetScanDeviceResultRequest.ScanDeviceResult.DeviceNotFound) {
                    // A device that is not found gets the same too-far message as one with a weak
                    // signal.
                    AddingDeviceToLinkActivity.this.showError(AddingDeviceToLinkActivity.this.getString(R.string.addingdevicetolink_too_far));
                } else {
                    AddingDeviceToLinkActivity.this.showError(AddingDeviceToLinkActivity.this.getString(R.string.addingdevicetolink_scan_generic_error));
                }
            }

            @Override
            public void onError() {
                // Same retry rule as in checkPairResult: the successful search reset retryCount to
                // 0, so the result is queried at most three times, 250 ms apart.
                int retryCount = AddingDeviceToLinkActivity.this.retryCount;
                if (retryCount < 2) {
                    retryCount++;
                    AddingDeviceToLinkActivity.this.retryCount = retryCount;
                    AddingDeviceToLinkActivity.this.checkScanAfterDelay(250);
                } else {
                    AddingDeviceToLinkActivity.this.busy = false;
                    AddingDeviceToLinkActivity.this.showError(AddingDeviceToLinkActivity.this.getString(R.string.addingdevicetolink_communication_error));
                }
            }
        });
    }

    /**
     * Runs only after PairCompleted. It fetches the link's paired devices, stores them on the
     * model returned by getDeviceLink and opens AddLinkActivity; a failure here shows the generic
     * pairing message.
     */
    protected void loadPairedDevices() {
        DeviceManager.getInstance().getPairedLinks(this, this.getDeviceLink(), new DeviceManager.ResultCallback<List<LinkPairedDevice>>() {

            @Override
            public void onNeedPairing() {
                AddingDeviceToLinkActivity.this.busy = false;
                DeviceManager.getInstance().showPairingRequired(AddingDeviceToLinkActivity.this, AddingDeviceToLinkActivity.this.getControlDevice());
            }

            @Override
            public void onSuccessDevice(ControlDevice device, List<LinkPairedDevice> data) {
                // The connection is closed before the list is stored and the screen is left.
                DeviceManager.getInstance().disconnectDevice();
                AddingDeviceToLinkActivity.this.getDeviceLink().setPairedDevices(data);
                AddingDeviceToLinkActivity.this.openAddLink();
            }

            @Override
            public void onError() {
                AddingDeviceToLinkActivity.this.showError(AddingDeviceToLinkActivity.this.getString(R.string.addingdevicetolink_pairing_generic_error));
            }
        });
    }

    /**
     * Returns the screen to the idle state that onCreate sets up, after any failure. busy is
     * cleared at once and the views are reset through UiThreadHelper, so it can be called from the
     * delay threads.
     */
    protected void showError(String message) {
        this.busy = false;
        DialogHelper.showMessage(this, message, null);
        UiThreadHelper.runOnUiThread(this, new Runnable() {

            @Override
            public void run() {
                AddingDeviceToLinkActivity.this.findViewById(R.id.add_device_button).setVisibility(View.VISIBLE);
                AddingDeviceToLinkActivity.this.findViewById(R.id.animation_gifimageview).setVisibility(View.GONE);
                // lockScreen here undoes the unlockScreen in startScan, restoring the state
                // onCreate left.
                AddingDeviceToLinkActivity.this.lockScreen();
                // Only DeviceSolo and DeviceDory get a distance picture; any other target keeps
                // the image the view already holds.
                if (AddingDeviceToLinkActivity.this.targetDevice instanceof DeviceSolo) {
                    ((ImageView) AddingDeviceToLinkActivity.this.findViewById(R.id.distance_imageview)).setImageResource(R.drawable.link_solo_distance);
                } else if (AddingDeviceToLinkActivity.this.targetDevice instanceof DeviceDory) {
                    ((ImageView) AddingDeviceToLinkActivity.this.findViewById(R.id.distance_imageview)).setImageResource(R.drawable.link_dory_distance);
                }
                AddingDeviceToLinkActivity.this.findViewById(R.id.distance_imageview).setVisibility(View.VISIBLE);
                // Same prompt as in onCreate, filled in with the target's name.
                String message = String.format(AddingDeviceToLinkActivity.this.getString(R.string.addingdevicetolink_message), AddingDeviceToLinkActivity.this.targetDevice.getName());
                ((TextView) AddingDeviceToLinkActivity.this.findViewById(R.id.message_textview)).setText(message);
            }
        });
    }

    /**
     * Shows the pairing view, then asks the control device to pair the scanned target with the
     * PIN. Each reply in onSuccessDevice disconnects first; a Running reply means pairing has
     * begun, and the result is read once 33 s later through checkPairAfterDelay.
     */
    protected void pairDevice(final int serial, final int devType, final int pin, final int addrType, final byte[] address) {
        UiThreadHelper.runOnUiThread(this, new Runnable() {

            @Override
            public void run() {
                AddingDeviceToLinkActivity.this.findViewById(R.id.add_device_button).setVisibility(View.GONE);
                AddingDeviceToLinkActivity.this.findViewById(R.id.distance_imageview).setVisibility(View.GONE);
                // Only a DeviceSolo gets the pairing animation; for any other target the GIF view
                // is shown with whatever drawable it already holds.
                if (AddingDeviceToLinkActivity.this.targetDevice instanceof DeviceSolo) {
                    ((GifImageView) AddingDeviceToLinkActivity.this.findViewById(R.id.animation_gifimageview)).setImageResource(R.drawable.link_solo_pairing);
                } else if (AddingDeviceToLinkActivity.this.targetDevice instanceof DeviceDory) {
                    // no pairing animation for Dory devices
                }
                AddingDeviceToLinkActivity.this.findViewById(R.id.animation_gifimageview).setVisibility(View.VISIBLE);
                ((TextView) AddingDeviceToLinkActivity.this.findViewById(R.id.message_textview)).setText(R.string.addingdevicetolink_pairing_device);
            }
        });
        DeviceManager.getInstance().pairDevice(this, this.getControlDevice(), serial, devType, pin, addrType, address, new DeviceManager.ResultCallback<PairDeviceRequest.PairDeviceResult>() {

            @Override
            public void onNeedPairing() {
                AddingDeviceToLinkActivity.this.busy = false;
                DeviceManager.getInstance().showPairingRequired(AddingDeviceToLinkActivity.this, AddingDeviceToLinkActivity.this.getControlDevice());
            }

            @Override
            public void onSuccessDevice(ControlDevice device, PairDeviceRequest.PairDeviceResult result) {
                if (result == PairDeviceRequest.PairDeviceResult.Running) {
                    DeviceManager.getInstance().disconnectDevice();
                    // Reset so checkPairResult gets its full two retries.
                    AddingDeviceToLinkActivity.this.retryCount = 0;
                    AddingDeviceToLinkActivity.this.checkPairAfterDelay(33000);
                } else if (result == PairDeviceRequest.PairDeviceResult.NoMoreDevices) {
                    DeviceManager.getInstance().disconnectDevice();
                    AddingDeviceToLinkActivity.this.showError(AddingDeviceToLinkActivity.this.getString(R.string.addingdevicetolink_no_more_devices_error));
                } else {
                    DeviceManager.getInstance().disconnectDevice();
                    AddingDeviceToLinkActivity.this.showError(AddingDeviceToLinkActivity.this.getString(R.string.addingdevicetolink_communication_error));
                }
            }

            @Override
            public void onError() {
                // Unlike the search and the result queries, a failed pair request is not retried.
                AddingDeviceToLinkActivity.this.showError(AddingDeviceToLinkActivity.this.getString(R.string.addingdevicetolink_communication_error));
            }
        });
    }

    /**
     * Starts one search for the target's serial. scanAfterDelay re-enters it on retry, which
     * redraws the same working view and sets busy again.
     */
    protected void startScan() {
        UiThreadHelper.runOnUiThread(this, new Runnable() {

            @Override
            public void run() {
                AddingDeviceToLinkActivity.this.findViewById(R.id.add_device_button).setVisibility(View.GONE);
                AddingDeviceToLinkActivity.this.findViewById(R.id.distance_imageview).setVisibility(View.GONE);
                if (AddingDeviceToLinkActivity.this.targetDevice instanceof DeviceSolo) {
                    ((GifImageView) AddingDeviceToLinkActivity.this.findViewById(R.id.animation_gifimageview)).setImageResource(R.drawable.link_solo_scanning);
                } else if (AddingDeviceToLinkActivity.this.targetDevice instanceof DeviceDory) {
                    // no scanning animation for Dory devices
                }
                AddingDeviceToLinkActivity.this.findViewById(R.id.animation_gifimageview).setVisibility(View.VISIBLE);
                // The working view uses unlockScreen; showError calls lockScreen once the flow
                // stops.
                AddingDeviceToLinkActivity.this.unlockScreen();
                ((TextView) AddingDeviceToLinkActivity.this.findViewById(R.id.message_textview)).setText(R.string.addingdevicetolink_searching_device);
            }
        });
        // busy is set before the request goes out, so a callback that clears it is not overwritten
        // afterwards.
        this.busy = true;
        DeviceManager.getInstance().searchLinkDevice(this, this.getControlDevice(), this.targetDevice.getSerial(), new DeviceManager.ResultCallback<Boolean>() {

            @Override
            public void onNeedPairing() {
                AddingDeviceToLinkActivity.this.busy = false;
                DeviceManager.getInstance().showPairingRequired(AddingDeviceToLinkActivity.this, AddingDeviceToLinkActivity.this.getControlDevice());
            }

            @Override
            public void onSuccessDevice(ControlDevice device, Boolean data) {
                // Resetting here keeps retries spent on the search from counting against the
                // result query.
                DeviceManager.getInstance().disconnectDevice();
                AddingDeviceToLinkActivity.this.retryCount = 0;
                AddingDeviceToLinkActivity.this.checkScanAfterDelay(12000);
            }

            @Override
            public void onError() {
                // Retries the whole search through scanAfterDelay, which calls startScan again.
                // startScan does not reset retryCount, so counts 0 → 1 → 2 give at most three
                // searches; onActivityResult reset it to 0 before the first one.
                int retryCount = AddingDeviceToLinkActivity.this.retryCount;
                if (retryCount < 2) {
                    retryCount++;
                    AddingDeviceToLinkActivity.this.retryCount = retryCount;
                    AddingDeviceToLinkActivity.this.scanAfterDelay(250);
                } else {
                    AddingDeviceToLinkActivity.this.busy = false;
                    AddingDeviceToLinkActivity.this.showError(AddingDeviceToLinkActivity.this.getString(R.string.addingdevicetolink_communication_error));
                }
            }
        });
    }

    /**
     * finish() drops this screen, so going back from AddLinkActivity does not return here.
     */
    protected void openAddLink() {
        Intent intent = new Intent(this, AddLinkActivity.class);
        intent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, this.getControlDevice());
        startActivity(intent);
        finish();
    }

    /**
     * Sends a search request without changing busy, retryCount or the UI. Only success is acted
     * on, by disconnecting; the other outcomes are ignored.
     */
    protected void sendSearchRequest() {
        DeviceManager.getInstance().searchLinkDevice(this, this.getControlDevice(), this.targetDevice.getSerial(), new DeviceManager.ResultCallback<Boolean>() {

            @Override
            public void onSuccessDevice(ControlDevice device, Boolean data) {
                DeviceManager.getInstance().disconnectDevice();
            }

            @Override
            public void onNeedPairing() {
            }

            @Override
            public void onError() {
            }
        });
    }

    /**
     * Sleeps on a new thread and then calls checkPairResult on that same thread; an interrupt only
     * cuts the wait short. Code reached this way must post its view changes through
     * UiThreadHelper, as showError does.
     */
    protected void checkPairAfterDelay(final long msecs) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Thread.sleep(msecs);
                } catch (@SuppressWarnings("unused") InterruptedException e) {
                    // ignore
                }
                AddingDeviceToLinkActivity.this.checkPairResult();
            }
        }).start();
    }

    /**
     * Same pattern as checkPairAfterDelay, used only for the search retry; startScan posts its own
     * view changes.
     */
    protected void scanAfterDelay(final long msecs) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Thread.sleep(msecs);
                } catch (@SuppressWarnings("unused") InterruptedException e) {
                    // ignore
                }
                AddingDeviceToLinkActivity.this.startScan();
            }
        }).start();
    }

    /**
     * Same pattern leading to checkScanResult: 12000 ms after a successful search, 250 ms for a
     * retry.
     */
    protected void checkScanAfterDelay(final long msecs) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Thread.sleep(msecs);
                } catch (@SuppressWarnings("unused") InterruptedException e) {
                    // ignore
                }
                AddingDeviceToLinkActivity.this.checkScanResult();
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 0x1d3a is the request code the add-device button uses for AddDeviceInsertPinActivity. A
        // cancelled result, or one without pin_inserted_result, leaves the screen idle and starts
        // nothing.
        if (requestCode == 0x1d3a) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.hasExtra("pin_inserted_result")) {
                    this.pin = data.getIntExtra("pin_inserted_result", 0);
                    // Reset so the new search gets its full retries, whatever a previous attempt
                    // left behind.
                    this.retryCount = 0;
                    this.startScan();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While busy, back does nothing, so the flow can't be left mid-scan or mid-pair.
        if (!this.busy) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_adding_device_to_link);
        this.setTitle(this.getControlDevice().getName());
        // Starts in the same idle, locked state that showError restores.
        this.lockScreen();
        if (this.targetDevice instanceof DeviceSolo) {
            ((ImageView) this.findViewById(R.id.distance_imageview)).setImageResource(R.drawable.link_solo_distance);
        } else if (this.targetDevice instanceof DeviceDory) {
            ((ImageView) this.findViewById(R.id.distance_imageview)).setImageResource(R.drawable.link_dory_distance);
        }
        final String message = String.format(this.getString(R.string.addingdevicetolink_message), this.targetDevice.getName());
        ((TextView) this.findViewById(R.id.message_textview)).setText(message);
        // The add button only opens PIN entry; the scan starts when a PIN comes back, in
        // onActivityResult.
        this.findViewById(R.id.add_device_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddingDeviceToLinkActivity.this, AddDeviceInsertPinActivity.class);
                intent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, AddingDeviceToLinkActivity.this.controlDevice);
                intent.putExtra(LinkActivity.ARG_DEVICE_TARGET, AddingDeviceToLinkActivity.this.targetDevice);
                AddingDeviceToLinkActivity.this.startActivityForResult(intent, 0x1d3a);
            }
        });
        // scan_button sends a bare search that stays outside the add flow started by the add
        // button.
        this.findViewById(R.id.scan_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AddingDeviceToLinkActivity.this.sendSearchRequest();
            }
        });
    }
}
