/*
 * Base for the smart-home screens that lets other code close them with a broadcast of the action
 * "it.cybenex.app.and.open.close_smarthome_act". The receiver is created in onCreate, registered
 * again on every onResume and unregistered in onDestroy. Subclasses call super.onCreate first, so
 * the receiver exists before it is registered.
 */
package it.cybenex.app.and.ui.smarthome;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import it.cybenex.app.and.ui.BaseActivity;

public abstract class SmartHomeActivity extends BaseActivity {

    /**
     * Its onReceive finishes the activity it belongs to, whichever subclass that is.
     */
    protected BroadcastReceiver closeSmartHomeReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // To close from outside the activity
        closeSmartHomeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    SmartHomeActivity.this.finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, for example when the activity is destroyed before its first onResume; the
        // catch absorbs that.
        try {
            unregisterReceiver(closeSmartHomeReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Subclasses call this before they start fetching, so the close broadcast is already
        // handled while data loads.
        super.onResume();

        // To close from outside the activity
        registerReceiver(closeSmartHomeReceiver, new IntentFilter("it.cybenex.app.and.open.close_smarthome_act"));
    }
}
