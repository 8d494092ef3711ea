/*
 * Starts the solo setup on the device for the gate, then waits for the outcome as a clone event.
 * NeedALS moves on to AlsNeededActivity, Timeout shows copy error 0, and any other event shows
 * copy error 3. The start callback reacts only to pairing requests and errors, because success is
 * reported through the listener.
 */
package it.cybenex.app.and.ui.copy;

import android.os.Bundle;

import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.model.RemoteCloneData;
import it.cybenex.app.and.open.R;

public class BftPressHiddenButtonActivity extends BaseCopyActivity {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_bft_press_hidden_button);
        setTitle(getString(R.string.bftpresshiddenbutton_title));
        // Registered before startSoloSetup, so an event that arrives right after the start
        // is not missed. Every event disconnects the device.
        DeviceManager.getInstance().setCloneListener(new DeviceManager.CloneEventListener() {
            @Override
            public void onCloneEvent(DeviceManager.RemoteCloneEvent remoteCloneEvent, RemoteCloneData remoteCloneData) {
                if (DeviceManager.RemoteCloneEvent.NeedALS == remoteCloneEvent) {
                    DeviceManager.getInstance().disconnectDevice();
                    // Passes the clone data delivered with the event, not the inherited remoteData
                    // field.
                    launchWithRemoteData(AlsNeededActivity.class, remoteCloneData);
                } else if (DeviceManager.RemoteCloneEvent.Timeout == remoteCloneEvent) {
                    DeviceManager.getInstance().disconnectDevice();
                    showCopyError(0);
                } else {
                    DeviceManager.getInstance().disconnectDevice();
                    showCopyError(3);
                }
            }
        });
        
        DeviceManager.getInstance().startSoloSetup(this, getDeviceSolo(), actionGateNum, new DeviceManager.ResultCallback<Boolean>() {
            @Override
            public void onSuccessDevice(ControlDevice remote, Boolean success) {
                // nothing to do here, the clone listener handles the outcome
            }

            @Override
            public void onNeedPairing() {
                // Unlike an error, a pairing request does not call disconnectDevice, and the clone
                // listener stays registered.
                DeviceManager.getInstance().showPairingRequired(BftPressHiddenButtonActivity.this, getDeviceSolo());
            }

            // A failed start disconnects and shows the same error 3 as an unexpected event. No
            // retry is made here.
            @Override
            public void onError() {
                DeviceManager.getInstance().disconnectDevice();
                showCopyError(3);
            }
        });
    }

    @Override
    protected void onDeviceDisconnected() {
        // Any disconnect reported to this screen shows copy error 1.
        showCopyError(1);
    }
}
