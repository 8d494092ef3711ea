/*
 * Shows a Dory device's details: battery band, model, serial, version, user count and mounting
 * side. It lets the user switch the mounting side. onResume reloads the device from DeviceStore
 * and calls refreshDetails, which rebuilds the views on the UI thread. The mounting checks call
 * setMounting, which sends the whole Dory configuration through DeviceManager with only the side
 * changed. On error, retryMounting sends again after a short delay while the inherited mode
 * counter is below 3, then asks the user.
 */
package it.cybenex.app.and.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import common.android.app.ui.helper.DialogHelper;
import common.android.app.ui.helper.UiThreadHelper;
import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.model.DeviceType;
import it.cybenex.app.and.model.DorySystemInfo;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.advanced.DeviceDoryAdvancedDetailsActivity;

import java.util.Locale;

public class DeviceDoryDetailsActivity extends DoryActivity {

    /**
     * Created in onCreate and bound to the thread that created the activity. It posts both the
     * delayed automatic retries and the user-confirmed retry.
     */
    protected Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getDeviceDory().getName());

        setupToolbar();

        setContentView(R.layout.activity_device_dory_details);

        // Passes the current device object as the ARG_CONTROL_DEVICE extra, so the advanced screen
        // starts from this screen's copy.
        findViewById(R.id.advanced_options_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DeviceDoryDetailsActivity.this, DeviceDoryAdvancedDetailsActivity.class);
                intent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, getDeviceDory());
                startActivity(intent);
            }
        });

        handler = new Handler();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // On every resume, replaces the held device with the stored one matched by address, so
        // changes stored elsewhere, such as from the advanced screen, are shown.
        setControlDevice(DeviceStore.get().getByAddress(getDeviceDory().getAddress()));

        refreshDetails();
    }

    /**
     * While mode is below 3, increments mode and calls setMounting again 240 ms later; starting
     * from 0 this gives three automatic retries (0→1, 1→2, 2→3). After that, a confirm dialog
     * appears. Only its positive button posts one more setMounting, without touching mode, so each
     * further failure brings the dialog back.
     */
    protected void retryMounting(final boolean leftMounted) {
        // retry automatically a few times, then ask the user
        if (mode < 3) {
            mode++;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setMounting(leftMounted);
                }
            }, 240);
        } else {
            DialogHelper.showConfirmDialog(this, getString(R.string.devicedorydetails_set_mounting_error),
                    getString(R.string.devicedorydetails_set_mounting_retry),
                    getString(R.string.devicedorydetails_set_mounting_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        setMounting(leftMounted);
                                    }
                                });
                            }
                        }
                    });
        }
    }

    /**
     * Shows a progress dialog, then sends the Dory config with the requested side and every other
     * setting copied from the current system info, so only the mounting changes. Every callback
     * dismisses the dialog. Success redraws the details, a pairing need hands over to
     * DeviceManager's pairing prompt, and an error goes to retryMounting with the same side.
     */
    protected void setMounting(final boolean leftMounted) {
        final Dialog dialog = DialogHelper.showProgressDialog(this, getString(R.string.loading));
        // The system info must be non-null; its values are read once here, before the request is
        // sent.
        DorySystemInfo info = getDeviceDory().getSystemInfo();
        DeviceManager.getInstance().setDoryConfig(this, getDeviceDory(),
                leftMounted,
                info.isSmartOpeningEnabled(),
                info.getSmartOpeningTime(),
                info.isAutoUnlockingEnabled(),
                info.getAutoUnlockingTime(),
                info.isAutoOpeningEnabled(),
                new DeviceManager.ResultCallback<Boolean>() {

                    @Override
                    public void onNeedPairing() {
                        dialog.dismiss();
                        DeviceManager.getInstance().showPairingRequired(DeviceDoryDetailsActivity.this, getDeviceDory());
                    }

                    @Override
                    public void onSuccessDevice(ControlDevice controlDevice, Boolean dorySystemInfo) {
                        // refreshDetails moves to the UI thread itself, so it can be called from
                        // this callback whatever thread runs it.
                        refreshDetails();
                        dialog.dismiss();
                    }

                    @Override
                    public void onError() {
                        dialog.dismiss();
                        retryMounting(leftMounted);
                    }

                });
    }

    /**
     * Rebuilds every detail view from getDeviceDory() inside UiThreadHelper.runOnUiThread. The
     * version is shown divided by ten with one decimal and Locale.US, so 23 reads "2.3" with a
     * dot. Both check listeners are reassigned on each call, which replaces rather than stacks
     * them.
     */
    void refreshDetails() {
        UiThreadHelper.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                setTitle(getDeviceDory().getName());

                ImageView batteryImage = (ImageView) findViewById(R.id.battery_imageview);
                TextView batteryLevel = (TextView) findViewById(R.id.battery_level_textview);
                // Battery bands: above 70 is high, above 30 up to 70 is medium, and 30 or below is
                // low. So 70 shows medium and 71 shows high.
                if (getDeviceDory().getSystemInfo().getBatteryPerc() > 70) {
                    batteryLevel.setText(R.string.devicegatedetails_battery_level_high);
                    batteryImage.setImageResource(R.drawable.battery_high);
                } else if (getDeviceDory().getSystemInfo().getBatteryPerc() > 30) {
                    batteryLevel.setText(R.string.devicegatedetails_battery_level_medium);
                    batteryImage.setImageResource(R.drawable.battery_med);
                } else {
                    batteryLevel.setText(R.string.devicegatedetails_battery_level_low);
                    batteryImage.setImageResource(R.drawable.battery_low);
                }

                TextView deviceType = (TextView) findViewById(R.id.device_type_textview);
                // Any type other than DoryMini, including unlisted ones, shows the Dory label.
                if (getDeviceDory().getType() == DeviceType.Dory) {
                    deviceType.setText(getString(R.string.device_type_dory));
                } else if (getDeviceDory().getType() == DeviceType.DoryMini) {
                    deviceType.setText(getString(R.string.device_type_dory_mini));
                } else {
                    deviceType.setText(getString(R.string.device_type_dory));
                }

                ((TextView) findViewById(R.id.serial_textview)).setText(Integer.toString(getDeviceDory().getSerial()));
                ((TextView) findViewById(R.id.version_textview)).setText(String.format(Locale.US, "%.1f", ((double) getDeviceDory().getSystemInfo().getVersion()) / 10.0));
                ((TextView) findViewById(R.id.users_textview)).setText(Integer.toString(getDeviceDory().getSystemInfo().getMaxUsers()));

                // Exactly one check is selected, from isLeftMounted. Clicking left sends
                // !isSelected(): when left is selected it requests right mounting (false),
                // otherwise left (true). The selection itself changes only when refreshDetails
                // runs after a success.
                final View leftCheck = findViewById(R.id.check_left_mounted);
                leftCheck.setSelected(getDeviceDory().getSystemInfo().isLeftMounted());
                leftCheck.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setMounting(!leftCheck.isSelected());
                    }
                });

                // Sends isSelected() as leftMounted: when right is selected it requests left
                // mounting, otherwise right. So each check toggles the side instead of setting its
                // own.
                final View rightCheck = findViewById(R.id.check_right_mounted);
                rightCheck.setSelected(!getDeviceDory().getSystemInfo().isLeftMounted());
                rightCheck.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setMounting(rightCheck.isSelected());
                    }
                });
            }
        });
    }

}
