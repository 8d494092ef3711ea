/*
 * Carries the network time fetched during a Dory date sync to the device through
 * DeviceManager.setDeviceTime, and SetDateCallback handles the device's answer. If the fetch
 * fails, it dismisses the progress dialog, marks the button that started the action as failed,
 * restarts discovery and clears the fragment's busy flag.
 */
package it.cybenex.app.and.ui;

import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.helper.NetworkTimeFetcher;

import org.joda.time.DateTime;

import common.android.util.log.Logger;
import common.android.app.ui.helper.UiThreadHelper;

class DateSyncCallback
        implements NetworkTimeFetcher.TimeCallback {

    final DoryFragment fragment;
    /**
     * True if the open button started the action, false for the close button; it picks which
     * button shows the outcome.
     */
    final boolean open;

    DateSyncCallback(final DoryFragment fragment, boolean open) {
        this.fragment = fragment;
        this.open = open;
    }

    @Override
    public void onTimeReceived(final DateTime dateTime) {
        Logger.debug(DoryFragment.TAG, "Date from NTP server: " + dateTime.toString());

        // send to device
        DeviceManager.getInstance().setDeviceTime(fragment.getContext(), fragment.device,
                dateTime, new SetDateCallback(this));
    }

    @Override
    public void onError() {
        UiThreadHelper.runOnUiThread(fragment.getActivity(), new DismissDialogRunnable(this));

        if (open) {
            fragment.openButton.showError();
        } else {
            fragment.closeButton.showError();
        }
        DeviceManager.getInstance().disconnectDevice();
        DeviceManager.getInstance().startDiscovery();
        fragment.busy = false;

    }
}
