/*
 * Runs a solo clone of a remote as soon as the screen is created and routes its outcome. A clone
 * listener is registered on the DeviceManager singleton before startSoloClone is called with the
 * solo device and actionGateNum from BaseCopyActivity. Every listener branch, and the start
 * callback's error path, disconnects the device before leaving the screen or showing an error.
 */
package it.cybenex.app.and.ui.copy;

import android.os.Bundle;

import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.model.RemoteCloneData;
import it.cybenex.app.and.open.R;

public class BftPressTwoButtonsActivity extends BaseCopyActivity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bft_press_two_buttons);
        setTitle(getString(R.string.bftpresstwobuttons_title));
        
        // Only NeedALS moves on, to AlsNeededActivity with the clone data; Timeout shows copy
        // error 0, and any other event, CloneEnded included, shows copy error 3.
        DeviceManager.getInstance().setCloneListener(new DeviceManager.CloneEventListener() {
            @Override
            public void onCloneEvent(DeviceManager.RemoteCloneEvent event, RemoteCloneData data) {
                if (DeviceManager.RemoteCloneEvent.NeedALS == event) {
                    DeviceManager.getInstance().disconnectDevice();
                    launchWithRemoteData(AlsNeededActivity.class, data);
                } else if (DeviceManager.RemoteCloneEvent.Timeout == event) {
                    DeviceManager.getInstance().disconnectDevice();
                    showCopyError(0);
                } else {
                    DeviceManager.getInstance().disconnectDevice();
                    showCopyError(3);
                }
            }
        });
        
    
        DeviceManager.getInstance().startSoloClone(this, getDeviceSolo(), actionGateNum, new DeviceManager.ResultCallback<Boolean>() {
            @Override
            public void onNeedPairing() {
                DeviceManager.getInstance().showPairingRequired(BftPressTwoButtonsActivity.this, getDeviceSolo());
            }

            @Override
            public void onSuccessDevice(ControlDevice device, Boolean result) {
            }

            @Override
            public void onError() {
                DeviceManager.getInstance().disconnectDevice();
                showCopyError(3);
            }
        });
    }


    @Override
    protected void onDeviceDisconnected() {
        showCopyError(1);
    }
}
