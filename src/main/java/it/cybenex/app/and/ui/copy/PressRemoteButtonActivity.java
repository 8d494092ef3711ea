/*
 * Waits for the source remote's button press after positioning; it sends no command itself, and
 * PositionRemoteActivity opens it after a successful clone command. Each clone event picks the
 * next screen or copy error, and the last non-null RemoteCloneData is carried along. Two flags
 * keep a disconnect from being reported as error 1 once any event has arrived, and make sure it is
 * reported at most once.
 */
package it.cybenex.app.and.ui.copy;

import android.os.Bundle;

import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.model.RemoteCloneData;
import it.cybenex.app.and.open.R;

public class PressRemoteButtonActivity extends BaseCopyActivity {

    /**
     * Set by every clone event, after which a disconnect is treated as expected.
     */
    protected boolean cloneEventReceived;
    /**
     * Set on the first reported disconnect, so showCopyError(1) and finish run once even if more
     * disconnect callbacks follow.
     */
    protected boolean finishRequested;

    @Override
    protected void onDeviceDisconnected() {
        // Only a disconnect before any clone event counts as an error, because most event branches
        // disconnect the device themselves.
        if (!cloneEventReceived && !finishRequested) {
            finishRequested = true;
            showCopyError(1);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_press_remote_button);
        setTitle(getString(R.string.pressremote_title));

        DeviceManager.getInstance().setCloneListener(new DeviceManager.CloneEventListener() {
            @Override
            public void onCloneEvent(DeviceManager.RemoteCloneEvent event, RemoteCloneData remoteData) {
                cloneEventReceived = true;
                if (remoteData != null)
                    PressRemoteButtonActivity.this.remoteData = remoteData;

                if (DeviceManager.RemoteCloneEvent.CloneEnded == event) {
                    DeviceManager.getInstance().disconnectDevice();
                    launchWithRemoteData(TestRemoteCopyActivity.class, PressRemoteButtonActivity.this.remoteData);
                } else if (DeviceManager.RemoteCloneEvent.NeedSourceFAAC == event) {
                    launchWithRemoteData(FaacGeniusPressTwoButtonsActivity.class, PressRemoteButtonActivity.this.remoteData);
                }  else if (DeviceManager.RemoteCloneEvent.NeedSourceHCS == event) {
                    launchWithRemoteData(BftHiddenButtonActivity.class, PressRemoteButtonActivity.this.remoteData);
                } else if (DeviceManager.RemoteCloneEvent.NeedPressAgain == event) {
                    // NeedPressAgain keeps the connection and goes to PreparePressAgainActivity,
                    // whose next button leads to PressAgainActivity.
                    launchWithRemoteData(PreparePressAgainActivity.class, PressRemoteButtonActivity.this.remoteData);
                } else if (DeviceManager.RemoteCloneEvent.NeedALS == event) {
                    DeviceManager.getInstance().disconnectDevice();
                    launchWithRemoteData(AlsNeededActivity.class, PressRemoteButtonActivity.this.remoteData);
                } else if (DeviceManager.RemoteCloneEvent.NeedManualMem == event) {
                    DeviceManager.getInstance().disconnectDevice();
                    if (isIdenticalCopy())
                        launchWithRemoteData(TestRemoteCopyActivity.class, PressRemoteButtonActivity.this.remoteData);
                    else
                        launchWithRemoteData(ReceiverGuideActivity.class, PressRemoteButtonActivity.this.remoteData);
                } else if (DeviceManager.RemoteCloneEvent.Timeout == event) {
                    DeviceManager.getInstance().disconnectDevice();
                    showCopyError(0);
                } else if (DeviceManager.RemoteCloneEvent.Error == event) {
                    // Error here reports copy error 7, where PressAgainActivity uses 5.
                    DeviceManager.getInstance().disconnectDevice();
                    showCopyError(7);
                }
            }
        });
    }
}
