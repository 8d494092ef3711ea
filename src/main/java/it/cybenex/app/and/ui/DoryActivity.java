/*
 * Layer for screens tied to a DeviceDory. It adds a third close receiver on close_dory_act with
 * the same lifecycle as the inherited ones and a typed getter over the inherited device. A
 * DoryActivity therefore finishes on the base, device or dory close broadcast.
 */
package it.cybenex.app.and.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import it.cybenex.app.and.model.DeviceDory;

public abstract class DoryActivity extends DeviceActivity {

    protected BroadcastReceiver closeDoryReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        closeDoryReceiver = new BroadcastReceiver() {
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
            // As in the parent classes, unregistering is guarded because registration only happens
            // in onResume.
            unregisterReceiver(closeDoryReceiver);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("it.cybenex.app.and.open.close_dory_act");
        registerReceiver(closeDoryReceiver, filter);
    }

    /**
     * Reaches Dory screens only. Gate and link screens listen for different actions and stay open.
     */
    protected void sendCloseDoryAction() {
        final Intent intent = new Intent();
        intent.setAction("it.cybenex.app.and.open.close_dory_act");
        sendBroadcast(intent);
    }

    /**
     * The cast throws ClassCastException when the device is another type, while a null device is
     * returned as null.
     */
    protected DeviceDory getDeviceDory() {
        return (DeviceDory)getControlDevice();
    }
}
