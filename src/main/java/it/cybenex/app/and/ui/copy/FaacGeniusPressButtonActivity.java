/*
 * Waits for the outcome of a clone that is already running and routes it; it registers a clone
 * listener but starts no clone itself. FaacGeniusPressTwoButtonsActivity opens it after a true
 * startSoloClone result, and also when the user cancels that screen's retry dialog. Every branch
 * disconnects the device before moving on.
 */
package it.cybenex.app.and.ui.copy;

import android.os.Bundle;

import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.model.RemoteCloneData;
import it.cybenex.app.and.open.R;

public class FaacGeniusPressButtonActivity extends BaseCopyActivity {
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faac_genius_press_button);
        setTitle(getString(R.string.faacgeniuspressbutton_title));
        
        DeviceManager.getInstance().setCloneListener(new DeviceManager.CloneEventListener() {
            @Override
            public void onCloneEvent(DeviceManager.RemoteCloneEvent event, RemoteCloneData data) {
                // Unlike the BFT screen, CloneEnded counts as success here, and events not listed
                // map to copy error 2 rather than 3.
                if (DeviceManager.RemoteCloneEvent.CloneEnded == event) {
                    DeviceManager.getInstance().disconnectDevice();
                    launchWithRemoteData(TestRemoteCopyActivity.class, data);
                } else if (DeviceManager.RemoteCloneEvent.Timeout == event) {
                    DeviceManager.getInstance().disconnectDevice();
                    showCopyError(0);
                } else if (DeviceManager.RemoteCloneEvent.NeedALS == event) {
                    DeviceManager.getInstance().disconnectDevice();
                    launchWithRemoteData(AlsNeededActivity.class, data);
                } else {
                    DeviceManager.getInstance().disconnectDevice();
                    showCopyError(2);
                }
            }
        });

    }


    @Override
    protected void onDeviceDisconnected() {
        showCopyError(1);
    }
}
