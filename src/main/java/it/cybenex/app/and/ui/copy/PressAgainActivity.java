/*
 * Runs the second press of the source remote: onCreate registers a clone listener, then calls
 * startSoloClone, and each clone event sent to the listener decides the next screen or copy error.
 * The latest non-null RemoteCloneData is kept in the inherited remoteData field and passed to
 * whichever screen is launched. cloneEventReceived is shared by the listener, the start callback
 * and onDeviceDisconnected, so the disconnects those paths cause do not add error 1.
 */
package it.cybenex.app.and.ui.copy;

import android.os.Bundle;

import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.model.RemoteCloneData;
import it.cybenex.app.and.open.R;

public class PressAgainActivity extends BaseCopyActivity {

    /**
     * Set on any clone event or clone start error, so the disconnects this screen triggers itself are not reported as
     * copy error 1.
     */
    protected boolean cloneEventReceived;

    @Override
    protected void onDeviceDisconnected() {
        if (!cloneEventReceived)
           showCopyError(1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_press_again);
        setTitle(getString(R.string.pressagain_title));

        // Registered before startSoloClone so events raised by that call reach this screen.
        DeviceManager.getInstance().setCloneListener(new DeviceManager.CloneEventListener() {
            @Override
            public void onCloneEvent(DeviceManager.RemoteCloneEvent event, RemoteCloneData remoteData) {
                cloneEventReceived = true;
                // A null payload keeps the data from earlier events, so later launches still carry
                // the last known remote data.
                if (remoteData != null)
                    PressAgainActivity.this.remoteData = remoteData;

                // Most branches disconnect first; the FAAC and HCS source requests launch their
                // screens without disconnecting.
                if (DeviceManager.RemoteCloneEvent.CloneEnded == event) {
                    DeviceManager.getInstance().disconnectDevice();
                    launchWithRemoteData(TestRemoteCopyActivity.class, PressAgainActivity.this.remoteData);
                } else if (DeviceManager.RemoteCloneEvent.NeedSourceFAAC == event) {
                    launchWithRemoteData(FaacGeniusPressTwoButtonsActivity.class, PressAgainActivity.this.remoteData);
                }  else if (DeviceManager.RemoteCloneEvent.NeedSourceHCS == event) {
                    launchWithRemoteData(BftHiddenButtonActivity.class, PressAgainActivity.this.remoteData);
                } else if (DeviceManager.RemoteCloneEvent.NeedPressAgain == event) {
                    DeviceManager.getInstance().disconnectDevice();
                    showCopyError(5);
                } else if (DeviceManager.RemoteCloneEvent.NeedALS == event) {
                    DeviceManager.getInstance().disconnectDevice();
                    launchWithRemoteData(AlsNeededActivity.class, PressAgainActivity.this.remoteData);
                } else if (DeviceManager.RemoteCloneEvent.NeedManualMem == event) {
                    DeviceManager.getInstance().disconnectDevice();
                    // Identical copies skip the receiver guide and go straight to the test screen.
                    if (isIdenticalCopy())
                        launchWithRemoteData(TestRemoteCopyActivity.class, PressAgainActivity.this.remoteData);
                    else
                        launchWithRemoteData(ReceiverGuideActivity.class, PressAgainActivity.this.remoteData);
                } else if (DeviceManager.RemoteCloneEvent.Timeout == event) {
                    // Timeout reports copy error 0, while Error and a failed start both report 5.
                    DeviceManager.getInstance().disconnectDevice();
                    showCopyError(0);
                } else if (DeviceManager.RemoteCloneEvent.Error == event) {
                    DeviceManager.getInstance().disconnectDevice();
                    showCopyError(5);
                }
            }
        });

        DeviceManager.getInstance().startSoloClone(this, getDeviceSolo(), actionGateNum, new DeviceManager.ResultCallback<Boolean>() {
            @Override
            public void onNeedPairing() {
                DeviceManager.getInstance().showPairingRequired(PressAgainActivity.this, getControlDevice());
            }

            // Nothing happens on success; progress arrives only through the clone listener
            // registered above.
            @Override
            public void onSuccessDevice(ControlDevice device, Boolean result) {
            }

            @Override
            public void onError() {
                // Setting the flag before disconnecting stops onDeviceDisconnected from adding
                // copy error 1 on top of error 5.
                cloneEventReceived = true;
                DeviceManager.getInstance().disconnectDevice();
                showCopyError(5);
            }
        });
    }
}
