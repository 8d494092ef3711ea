/*
 * Loads the state of a link device behind a spinning loader, then saves it and moves to the next
 * screen. The steps run strictly one after another: loadDeviceInfo activates the link,
 * loadPairedDevices stores its paired devices, and loadWifiInfo reads the wifi state and then
 * fetchLinkName the name. Only then is the device disconnected and openNextScreen called. Any step
 * error goes to retryLoadDevice, which restarts at loadDeviceInfo and, after the inherited mode
 * counter reaches 3, asks through a retry/cancel dialog. The shared aborted flag drops late
 * results once the dialog is up.
 */
package it.cybenex.app.and.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.model.link.LinkPairedDevice;
import it.cybenex.app.and.network.NetworkController;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.request.link.LinkWifiInfo;
import it.cybenex.app.and.ui.link.AddDeviceToLinkActivity;
import it.cybenex.app.and.ui.link.AddLinkActivity;
import common.android.app.ui.helper.DialogHelper;

import java.util.List;

public class LoadDeviceLinkActivity extends LinkActivity {

    /**
     * Set while the error dialog is in charge; step callbacks check it before continuing or
     * retrying. The dialog's retry button clears it.
     */
    protected boolean aborted;
    protected Handler handler;
    /**
     * From the ext_from_sett extra; picks DeviceLinkDetailsActivity in openNextScreen, but only
     * when paired devices exist.
     */
    protected boolean fromSettings;
    /**
     * From ext_go_back; when true, openNextScreen only finishes after saving, ahead of every other
     * branch.
     */
    protected boolean goBack;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getControlDevice().getName());
        setContentView(R.layout.activity_load_device_link);

        fromSettings = getIntent().getBooleanExtra("ext_from_sett", false);
        goBack = getIntent().getBooleanExtra("ext_go_back", false);

        View loaderImageView = findViewById(R.id.loader_imageview);
        Animation anim = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.RESTART);
        anim.setDuration(500);
        loaderImageView.startAnimation(anim);
        handler = new Handler();
        // The first step runs 350 ms after onCreate, on a Handler bound to the creating thread's
        // looper.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadDeviceInfo();
            }
        }, 350);
    }

    /**
     * Empty override: back does nothing while loading.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Second step: the list is stored on the link device before loadWifiInfo starts, so
     * openNextScreen can test it for emptiness.
     */
    protected void loadPairedDevices() {
        DeviceManager.getInstance().getPairedLinks(this, getDeviceLink(), new DeviceManager.ResultCallback<List<LinkPairedDevice>>() {
            @Override
            public void onNeedPairing() {
                DeviceManager.getInstance().showPairingRequired(LoadDeviceLinkActivity.this, getControlDevice());
            }

            @Override
            public void onSuccessDevice(ControlDevice deviceStatus, List<LinkPairedDevice> result) {
                if (!aborted) {
                    getDeviceLink().setPairedDevices(result);
                    loadWifiInfo();
                }
            }

            @Override
            public void onError() {
                if (!aborted) {
                    retryLoadDevice();
                }
            }
        });
    }

    /**
     * Third step with a nested fourth: the wifi info is held in the final result until
     * fetchLinkName answers, and then both values are written to the link device together.
     */
    protected void loadWifiInfo() {
        DeviceManager.getInstance().getWifiInfo(this, getDeviceLink(), new DeviceManager.ResultCallback<LinkWifiInfo>() {
            @Override
            public void onNeedPairing() {
                DeviceManager.getInstance().showPairingRequired(LoadDeviceLinkActivity.this, getDeviceLink());
            }

            @Override
            public void onSuccessDevice(ControlDevice deviceStatus, final LinkWifiInfo result) {
                DeviceManager.getInstance().fetchLinkName(LoadDeviceLinkActivity.this, getDeviceLink(), new DeviceManager.ResultCallback<String>() {
                    @Override
                    public void onNeedPairing() {
                        DeviceManager.getInstance().showPairingRequired(LoadDeviceLinkActivity.this, getDeviceLink());
                    }

                    @Override
                    public void onError() {
                        if (!aborted) {
                            retryLoadDevice();
                        }
                    }

                    @Override
                    public void onSuccessDevice(ControlDevice wifiBoxInfo, String homeLinkName) {
                        // Wifi state and name are written even when aborted is already true; only
                        // the disconnect and navigation depend on the flag.
                        getDeviceLink().setWifiState(result);
                        getDeviceLink().setWifiSsid(homeLinkName);
                        if (!aborted) {
                            DeviceManager.getInstance().disconnectDevice();
                            openNextScreen();
                        }
                    }
                });
            }

            @Override
            public void onError() {
                if (!aborted) {
                    retryLoadDevice();
                }
            }
        });


    }

    /**
     * First step and the entry point for every retry. On success, the returned status takes the
     * current security data and replaces the device before paired devices are loaded.
     */
    protected void loadDeviceInfo() {
        DeviceManager.getInstance().activateLink(this, getDeviceLink(), new DeviceManager.ResultCallback<Boolean>() {
            @Override
            public void onError() {
                if (!aborted) {
                    retryLoadDevice();
                }
            }

            @Override
            public void onNeedPairing() {
                DeviceManager.getInstance().showPairingRequired(LoadDeviceLinkActivity.this, getControlDevice());
            }

            @Override
            public void onSuccessDevice(ControlDevice deviceStatus, Boolean result) {
                if (!aborted) {
                    deviceStatus.setSecurityData(getControlDevice().getSecurityData());
                    setControlDevice(deviceStatus);
                    loadPairedDevices();
                }

            }
        });
    }

    /**
     * Saves locally and then through NetworkController with null callbacks, before choosing a
     * screen. Branch order: goBack finishes; an empty paired list goes to AddDeviceToLinkActivity
     * even if fromSettings is set; then fromSettings opens the details; otherwise AddLinkActivity.
     * Each branch finishes this activity.
     */
    protected void openNextScreen() {
        DeviceStore.get().addOrUpdate(this, getDeviceLink());
        NetworkController.get().createUpdateDevice(getDeviceLink(), null);
        NetworkController.get().createUpdateSecurityData(getDeviceLink().getSecurityData(), null);
        if (goBack) {
            finish();
        } else if (getDeviceLink().getPairedDevices().isEmpty()) {
            // no paired devices have been found, go to add devices screen
            Intent intent = new Intent(this, AddDeviceToLinkActivity.class);
            intent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, getDeviceLink());
            startActivity(intent);
            finish();
        } else if (fromSettings) {
            Intent intent = new Intent(this, DeviceLinkDetailsActivity.class);
            intent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, getDeviceLink());
            startActivity(intent);
            finish();
        } else {

            Intent intent = new Intent(this, AddLinkActivity.class);
            intent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, getDeviceLink());
            startActivity(intent);
            finish();
        }
    }

    /**
     * A failure at any step restarts from loadDeviceInfo, so activation and paired devices are
     * fetched again, not just the failed step.
     */
    protected void retryLoadDevice() {
        DeviceManager.getInstance().disconnectDevice();
        // retry up to three times before asking the user
        if ((mode < 3) && (!aborted)) {
            // With mode at 0, three failures each schedule a new chain 240 ms later (mode 1, 2,
            // 3), and the fourth failure shows the dialog.
            mode++;
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadDeviceInfo();
                }
            }, 240);
        } else {
            if (!aborted) {
                showErrorDialog();
            }
        }
    }

    protected void showErrorDialog() {
        // Set before showing so in-flight callbacks stop. The positive button clears it and
        // restarts the chain; any other button finishes.
        aborted = true;
        DialogHelper.showConfirmDialog(this, getString(R.string.loaddevice_error), getString(R.string.loaddevice_retry),
                getString(R.string.loaddevice_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    aborted = false;
                    loadDeviceInfo();
                } else {
                    finish();
                }
            }
        });
    }


}
