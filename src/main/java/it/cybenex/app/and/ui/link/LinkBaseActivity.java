/*
 * Lets the link screens built on it close one another through a shared broadcast action. Each
 * instance builds its receiver in onCreate, registers it for the action in onResume and
 * unregisters it in onDestroy. sendCloseBroadcast emits that action, and every instance whose
 * receiver is registered at that moment finishes.
 */
package it.cybenex.app.and.ui.link;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import it.cybenex.app.and.ui.DeviceActivity;

public abstract class LinkBaseActivity extends DeviceActivity {
    protected BroadcastReceiver closeReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receiver ignores the intent's contents and finishes the activity on any delivery of
        // the close action.
        closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    finish();
                } catch (Exception throwable) {
                    throwable.printStackTrace();
                }
            }
        };
    }

    @Override
    protected void onDestroy() {
        try {
            unregisterReceiver(closeReceiver);
        } catch (Exception throwable) {
            throwable.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered here and not in onCreate, so it is only active once the
        // screen has been resumed at least once.
        registerReceiver(closeReceiver, new IntentFilter(
                "it.cybenex.app.and.open.close_link_wifi_act"));
    }

    /**
     * Any LinkBaseActivity with a registered receiver, including this one, finishes when this
     * broadcast arrives.
     */
    protected void sendCloseBroadcast() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("it.cybenex.app.and.open.close_link_wifi_act");
        sendBroadcast(broadcastIntent);
    }

}
