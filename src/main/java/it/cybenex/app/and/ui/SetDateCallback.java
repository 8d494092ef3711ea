/*
 * Handles the device's answer after DateSyncCallback has sent it the network time. On success it
 * dismisses the dialog and runs openOrClose again in the same direction. When pairing is needed or
 * an error occurs, it dismisses the dialog, marks the button that started the action as failed and
 * clears busy.
 */
package it.cybenex.app.and.ui;

import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.model.ControlDevice;

import common.android.app.ui.helper.UiThreadHelper;

class SetDateCallback
        implements DeviceManager.ResultCallback<Boolean> {

    final DateSyncCallback dateSync;

    SetDateCallback(DateSyncCallback dateSync) {
        this.dateSync = dateSync;
    }

    @Override
    public void onNeedPairing() {
        UiThreadHelper.runOnUiThread(dateSync.fragment.getActivity(), new DismissErrorRunnable(this));
        if (dateSync.open) {
            dateSync.fragment.openButton.showError();
        } else {
            dateSync.fragment.closeButton.showError();
        }
        dateSync.fragment.busy = false;
        // This path shows the pairing prompt but, unlike onError, does not disconnect the device
        // or restart discovery.
        DeviceManager.getInstance().showPairingRequired(dateSync.fragment.getActivity(), dateSync.fragment.device);
    }

    @Override
    public void onSuccessDevice(final ControlDevice device, final Boolean result) {
        UiThreadHelper.runOnUiThread(dateSync.fragment.getActivity(), new DismissSuccessRunnable(this));

        // busy stays true here, and openOrClose runs the whole sequence again now that the device
        // has a date.
        dateSync.fragment.openOrClose(dateSync.open);
    }

    @Override
    public void onError() {
        UiThreadHelper.runOnUiThread(dateSync.fragment.getActivity(), new DismissErrorRunnable(this));

        if (dateSync.open) {
            dateSync.fragment.openButton.showError();
        } else {
            dateSync.fragment.closeButton.showError();
        }
        DeviceManager.getInstance().disconnectDevice();
        DeviceManager.getInstance().startDiscovery();
        dateSync.fragment.busy = false;

    }
}
