/*
 * Adds the current ControlDevice, read from the launching intent, and a second close receiver to
 * BaseActivity. The receiver listens for its own close action with the same register-in-onResume
 * and unregister-in-onDestroy pattern, so a device activity finishes on either the base or the
 * device close broadcast.
 */
package it.cybenex.app.and.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import it.cybenex.app.and.model.ControlDevice;

public abstract class DeviceActivity extends BaseActivity {

    protected BroadcastReceiver closeDeviceReceiver;

    /**
     * Callers must put the device under this key. The field is not final, so reassigning it would
     * break the lookup in onCreate.
     */
    public static String ARG_CONTROL_DEVICE = "arg_control_device";

    protected ControlDevice controlDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // current device
        controlDevice = (ControlDevice) getIntent().getSerializableExtra(ARG_CONTROL_DEVICE);

        closeDeviceReceiver = new BroadcastReceiver() {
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
            unregisterReceiver(closeDeviceReceiver);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This action lacks the app.and.open part that the other close actions share, so the
        // filter and sendCloseDeviceAction must use the same string.
        IntentFilter filter = new IntentFilter("it.cybenex.close_device_act");
        registerReceiver(closeDeviceReceiver, filter);
    }

    /**
     * Finishes every registered device activity, subclasses and the sender included, but leaves
     * plain BaseActivity screens open.
     */
    protected void sendCloseDeviceAction() {
        final Intent intent = new Intent();
        intent.setAction("it.cybenex.close_device_act");
        sendBroadcast(intent);
    }

    public ControlDevice getControlDevice() {
        return controlDevice;
    }

    /**
     * Only the in-memory field changes. The intent extra keeps the original device, so a recreated
     * activity reads that one again.
     */
    protected void setControlDevice(ControlDevice controlDevice) {
        this.controlDevice = controlDevice;
    }
}
