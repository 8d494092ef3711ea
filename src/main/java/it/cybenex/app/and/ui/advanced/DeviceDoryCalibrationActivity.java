/*
 * Lets the user store the lock's locked and unlocked positions for the device that the
 * advanced-details screen passes in. Each button starts one DeviceManager call that shows a
 * progress dialog and closes it in every callback outcome. Pairing-needed hands over to
 * DeviceManager's pairing prompt. There is no automatic retry here, unlike the advanced-details
 * setters; the user presses the button again.
 */
package it.cybenex.app.and.ui.advanced;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import common.android.app.ui.helper.DialogHelper;

import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.DoryActivity;

public class DeviceDoryCalibrationActivity extends DoryActivity
{
    /**
     * Only the two buttons are wired; no values are entered on this screen, so each save call
     * carries just the activity and the device.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(getDeviceDory().getName());

        lockScreen();
        setContentView(R.layout.activity_device_dory_calibration);

        findViewById(R.id.set_position_locked_button).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                setPositionLocked();
            }
        });

        findViewById(R.id.set_position_unlocked_button).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                setPositionUnlocked();
            }
        });
    }

    /**
     * Reloads the device from DeviceStore by its address before the title refresh, so the save
     * calls use the stored copy after returning from another screen.
     */
    protected void onResume()
    {
        super.onResume();
        setControlDevice(DeviceStore.get().getByAddress(getDeviceDory().getAddress()));
        setTitle(getDeviceDory().getName());
    }

    /**
     * Sent through saveDoryLockedPosition. On success the dialog is closed silently; on error a
     * fixed literal message is shown instead of a string resource.
     */
    protected void setPositionLocked()
    {
        final Dialog dialog = DialogHelper.showProgressDialog(this, getString(R.string.loading));

        DeviceManager.getInstance().saveDoryLockedPosition(this, getDeviceDory(), new DeviceManager.ResultCallback<Boolean>()
        {
            // Closes the progress dialog before showing the pairing prompt, so the two dialogs
            // never overlap.
            public void onNeedPairing()
            {
                dialog.dismiss();
                DeviceManager.getInstance().showPairingRequired(DeviceDoryCalibrationActivity.this, getDeviceDory());
            }

            public void onSuccessDevice(ControlDevice controlDevice, Boolean result)
            {
                dialog.dismiss();
            }

            public void onError()
            {
                dialog.dismiss();
                DialogHelper.showMessage(DeviceDoryCalibrationActivity.this, "errore", null);
            }
        });
    }

    /**
     * Sent through saveDoryUnlockedPosition, with the same success and error handling as
     * setPositionLocked.
     */
    protected void setPositionUnlocked()
    {
        final Dialog dialog = DialogHelper.showProgressDialog(this, getString(R.string.loading));

        DeviceManager.getInstance().saveDoryUnlockedPosition(this, getDeviceDory(), new DeviceManager.ResultCallback<Boolean>()
        {
            public void onNeedPairing()
            {
                dialog.dismiss();
                DeviceManager.getInstance().showPairingRequired(DeviceDoryCalibrationActivity.this, getDeviceDory());
            }

            public void onSuccessDevice(ControlDevice controlDevice, Boolean result)
            {
                dialog.dismiss();
            }

            public void onError()
            {
                dialog.dismiss();
                DialogHelper.showMessage(DeviceDoryCalibrationActivity.this, "errore", null);
            }
        });
    }
}
