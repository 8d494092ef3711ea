/*
 * Layer for link screens that deal with two devices: the inherited current device, read as a
 * DeviceLink, and a target device read from its own intent extra. It also registers a close
 * receiver for close_link_act while the activity lives, so a link screen finishes on the base,
 * device or link broadcast.
 */
package it.cybenex.app.and.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.model.link.DeviceLink;

public abstract class LinkActivity extends DeviceActivity {

    protected BroadcastReceiver closeLinkReceiver;

    /**
     * Callers pass the second device under this key, separately from ARG_CONTROL_DEVICE.
     */
    public static String ARG_DEVICE_TARGET = "arg_device_target";

    protected ControlDevice targetDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // target par device
        targetDevice = (ControlDevice) getIntent().getSerializableExtra(ARG_DEVICE_TARGET);

        closeLinkReceiver = new BroadcastReceiver() {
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
            // Guarded like the other receivers, because registration happens only in onResume.
            unregisterReceiver(closeLinkReceiver);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("it.cybenex.app.and.open.close_link_act");
        registerReceiver(closeLinkReceiver, filter);
    }

    /**
     * Closes every resumed-and-alive link screen, the sender included, and nothing else.
     */
    protected void sendCloseLinkAction() {
        final Intent intent = new Intent();
        intent.setAction("it.cybenex.app.and.open.close_link_act");
        sendBroadcast(intent);
    }

    /**
     * The cast applies to the current device, not to targetDevice, and fails when that device is
     * not a DeviceLink.
     */
    protected DeviceLink getDeviceLink() {
        return (DeviceLink)getControlDevice();
    }
}
