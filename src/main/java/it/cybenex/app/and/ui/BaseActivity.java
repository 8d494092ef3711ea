/*
 * Base activity that applies the theme, creates a main-thread Handler and builds a receiver that
 * finishes the activity when the close_base_act broadcast arrives. The receiver is registered in
 * onResume and unregistered in onDestroy, so a paused or stopped activity in the back stack still
 * closes when another activity calls sendCloseBaseAction.
 */
package it.cybenex.app.and.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import it.cybenex.app.and.ThemeManager;

public abstract class BaseActivity extends AppCompatActivity {

    protected int mode = 0;

    protected Handler uiHandler;

    protected BroadcastReceiver closeReceiver;

    @Override
    public boolean onSupportNavigateUp() {
        // The Up button behaves exactly like Back, and returning true marks the navigation as
        // handled.
        onBackPressed();
        return true;
    }

    /**
     * The broadcast finishes every BaseActivity that has resumed at least once and is not yet
     * destroyed, including the sender.
     */
    protected void sendCloseBaseAction() {
        final Intent intent = new Intent();
        intent.setAction("it.cybenex.app.and.open.close_base_act");
        sendBroadcast(intent);
    }

    /**
     * unlockScreen hides the Up arrow and lockScreen shows it. Both need an action bar, because
     * getSupportActionBar is used without a null check.
     */
    public void unlockScreen() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    public void lockScreen() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Shows the Up arrow, as lockScreen does.
     */
    protected void setupToolbar() {
        lockScreen();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new ThemeManager(this);

        // The no-argument Handler binds to the looper of the thread running onCreate, which is the
        // main thread.
        uiHandler = new Handler();

        closeReceiver = new BroadcastReceiver() {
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
            // Registration happens only in onResume, so an activity destroyed before resuming has
            // nothing to unregister. The resulting exception is caught.
            unregisterReceiver(closeReceiver);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("it.cybenex.app.and.open.close_base_act");
        registerReceiver(closeReceiver, filter);
    }

}
