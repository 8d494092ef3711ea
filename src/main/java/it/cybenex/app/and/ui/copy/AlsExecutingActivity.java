/*
 * Waiting screen while an ALS step runs on the device, with the back button disabled. The outcome
 * arrives as a clone event that disconnects the device and then either opens the remote test
 * screen on ALSEnded or shows copy error 4. eventReceived is set before that disconnect, so
 * onDeviceDisconnected shows copy error 1 only when the device drops without any event.
 */
package it.cybenex.app.and.ui.copy;

import android.os.Bundle;

import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.model.RemoteCloneData;
import it.cybenex.app.and.open.R;

public class AlsExecutingActivity extends BaseCopyActivity {
    protected boolean eventReceived;

    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_als_executing);
        setTitle(getString(R.string.alsexecuting_title));
        DeviceManager.getInstance().setCloneListener(new DeviceManager.CloneEventListener() {
            @Override
            public void onCloneEvent(DeviceManager.RemoteCloneEvent remoteCloneEvent, RemoteCloneData remoteCloneData) {
                eventReceived = true;
                DeviceManager.getInstance().disconnectDevice();
                if (DeviceManager.RemoteCloneEvent.ALSEnded == remoteCloneEvent) {
                    launchWithRemoteData(TestRemoteCopyActivity.class, remoteData);
                } else {
                    showCopyError(4);
                }
            }
        });
    }

    @Override
    protected void onDeviceDisconnected() {
        if (!eventReceived) {
            showCopyError(1);
        }
    }
}
