/*
 * Base screen for the copy flow. It reads the gate number, remote data and identical-copy flag
 * from the launching intent, and its launch helpers forward those values so they travel along the
 * whole chain of screens. The disconnect receiver is active only while a screen is resumed: it
 * drops the device link and calls the subclass hook. The close receiver stays registered from
 * resume until destroy, so sendCloseCopyBroadcast finishes every copy screen still in that window.
 */
package it.cybenex.app.and.ui.copy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;

import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.model.RemoteCloneData;
import it.cybenex.app.and.ui.DeviceActivity;
import it.cybenex.app.and.ui.GateActivity;

public abstract class BaseCopyActivity extends GateActivity {

    protected int actionGateNum;
    /**
     * Stays null unless the launching intent carried arg_remote_data, so subclasses that read its
     * fields need the launcher to supply it.
     */
    protected RemoteCloneData remoteData;
    protected boolean identicalCopy;
    protected int retryCount;
    protected Handler handler;

    protected BroadcastReceiver disconnectReceiver;
    protected BroadcastReceiver closeCopyReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Alias of the inherited uiHandler, so the retry listeners and runnables in this package
        // can post through activity.handler.
        handler = uiHandler;

        actionGateNum = getIntent().getIntExtra("arg_action_gate_num", 0);

        if (getIntent().hasExtra("arg_remote_data"))
            remoteData = (RemoteCloneData) getIntent().getSerializableExtra("arg_remote_data");

        if (getIntent().hasExtra("arg_identical_copy"))
            identicalCopy = getIntent().getBooleanExtra("arg_identical_copy", false);

        // Runs on the device-disconnected broadcast. It drops the DeviceManager link first, then
        // lets the subclass choose between showing an error and staying open.
        disconnectReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                DeviceManager.getInstance().disconnectDevice();

                onDeviceDisconnected();
            }
        };

        // The launch helpers never finish the current screen, so the flow builds a back stack;
        // this receiver lets one broadcast close every screen in it.
        closeCopyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws if the receiver was never registered, for example when the
        // activity is destroyed before its first onResume. The catch lets super.onDestroy still
        // run.
        try {
            unregisterReceiver(closeCopyReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        try {
            unregisterReceiver(disconnectReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // closeCopyReceiver is removed only in onDestroy, not in onPause, so it keeps listening
        // while this screen sits paused under later steps.
        registerReceiver(disconnectReceiver, new IntentFilter("it.cybenex.app.and.open.device_disconnected"));
        registerReceiver(closeCopyReceiver, new IntentFilter("it.cybenex.app.and.open.close_copy_act"));
    }

    protected abstract void onDeviceDisconnected();

    protected void sendCloseCopyBroadcast() {
        Intent intent = new Intent();
        intent.setAction("it.cybenex.app.and.open.close_copy_act");
        sendBroadcast(intent);
    }

    protected boolean isIdenticalCopy() {
        return identicalCopy;
    }

    protected void showCopyError(int code) {

        Intent intent = new Intent(this, RemoteCopyErrorActivity.class);
        intent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, getDeviceSolo());
        intent.putExtra("arg_action_gate_num", actionGateNum);
        intent.putExtra("arg_identical_copy", identicalCopy);
        intent.putExtra("arg_copy_error", code);

        startActivity(intent);
    }

    protected void launchNextStep(Class activityClass) {

        Intent intent = new Intent(this, activityClass);
        intent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, getDeviceSolo());
        intent.putExtra("arg_action_gate_num", actionGateNum);
        intent.putExtra("arg_identical_copy", identicalCopy);

        startActivity(intent);
    }

    protected void launchWithRemoteData(Class activityClass, RemoteCloneData data) {

        Intent intent = new Intent(this, activityClass);
        intent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, getDeviceSolo());
        intent.putExtra("arg_action_gate_num", actionGateNum);
        intent.putExtra("arg_identical_copy", identicalCopy);
        intent.putExtra("arg_remote_data", data);

        startActivity(intent);
    }

    /**
     * The identicalCopy parameter shadows the field, so the value passed here, not this screen's
     * flag, reaches the next screen. Remote data is not forwarded.
     */
    protected void launchWithIdenticalFlag(Class activityClass, boolean identicalCopy) {

        Intent intent = new Intent(this, activityClass);
        intent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, getDeviceSolo());
        intent.putExtra("arg_action_gate_num", actionGateNum);
        intent.putExtra("arg_identical_copy", identicalCopy);

        startActivity(intent);
    }

}
