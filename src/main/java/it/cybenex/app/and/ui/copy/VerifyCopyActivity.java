/*
 * Asks whether the test worked. On creation it records the remote data on the gate's action
 * (cloned flag, FM flag, frequency, type, sub-type and ALS flag) and saves the device through
 * DeviceStore. The no button leads to RemoteCopyErrorActivity and the yes button to
 * RemoteNameActivity, both with the remote data. Because saving comes first, both answers leave
 * the action marked cloned.
 */
package it.cybenex.app.and.ui.copy;

import android.os.Bundle;
import android.view.View;

import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.model.ActionSolo;
import it.cybenex.app.and.open.R;

public class VerifyCopyActivity extends BaseCopyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_verify_copy);
        setTitle(getString(R.string.verifycopy_title));

        setupToolbar();

        DeviceManager.getInstance().disconnectDevice();

        findViewById(R.id.no_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchWithRemoteData(RemoteCopyErrorActivity.class, remoteData);
            }
        });

        findViewById(R.id.yes_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchWithRemoteData(RemoteNameActivity.class, remoteData);
            }
        });

        // Save the remote attrs on the Action
        ActionSolo actionSolo = (ActionSolo) getDeviceSolo().getActions().get(actionGateNum);
        // Reads remoteData fields directly, so this screen must be launched with arg_remote_data
        // set.
        actionSolo.setCloned(true);
        actionSolo.setRemoteIsFM(remoteData.isFM);
        actionSolo.setRemoteFreq(remoteData.frequency);
        actionSolo.setRemoteType(remoteData.type);
        actionSolo.setRemoteSubType(remoteData.subType);
        actionSolo.setRemoteAls(remoteData.isAls);

        DeviceStore.get().addOrUpdate(this, getDeviceSolo());
    }

    /**
     * Empty, so a disconnect keeps the question on screen.
     */
    @Override
    protected void onDeviceDisconnected() {
        // Do not close
    }
}
