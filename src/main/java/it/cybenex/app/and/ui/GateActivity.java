/*
 * Counterpart of the Dory layer for screens whose device is a DeviceSolo. It registers a close
 * receiver for close_gate_act in onResume and removes it in onDestroy, and it exposes the
 * inherited device cast to DeviceSolo. A gate screen closes on the base, device or gate broadcast.
 */
package it.cybenex.app.and.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import it.cybenex.app.and.model.DeviceSolo;

public abstract class GateActivity extends DeviceActivity {
    protected BroadcastReceiver closeGateReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        closeGateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    finish();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    @Override
    protected void onDestroy() {
        try {
            // The guard covers an activity destroyed before onResume ever registered the receiver.
            unregisterReceiver(closeGateReceiver);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("it.cybenex.app.and.open.close_gate_act");
        registerReceiver(closeGateReceiver, filter);
    }

    /**
     * Only gate screens react. Device-wide or app-wide closing needs sendCloseDeviceAction or
     * sendCloseBaseAction.
     */
    protected void sendCloseGateAction() {
        final Intent intent = new Intent();
        intent.setAction("it.cybenex.app.and.open.close_gate_act");
        sendBroadcast(intent);
    }

    /**
     * A device of another type makes this cast throw, so callers must launch gate screens with a
     * DeviceSolo extra.
     */
    public DeviceSolo getDeviceSolo() {
        return (DeviceSolo)getControlDevice();
    }
}
