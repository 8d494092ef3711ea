/*
 * Finishes the clock-sync retry for the manual registration screen once the device clock has been
 * set from network time. It closes the progress dialog and re-runs the copy operation that failed,
 * or falls back to the retry or pairing dialogs. It reads all its state through the
 * NtpTimeCallback it was built with.
 */
package it.cybenex.app.and.ui.copy;

import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.model.ControlDevice;

class ClockSetCallback implements DeviceManager.ResultCallback<Boolean> {
    final NtpTimeCallback ntpCallback;
    ClockSetCallback(NtpTimeCallback ntpCallback) {
        this.ntpCallback = ntpCallback;
    }

    @Override
    public void onSuccessDevice(ControlDevice device,
            Boolean result) {
        // not interested in device instance
        // continue operation
        ntpCallback.activity.progressDialog.dismiss();
        // fromSource picks the operation to repeat: true re-runs copyFromSource and false re-runs
        // transmitCopy.
        if (ntpCallback.fromSource) {
            ntpCallback.activity.copyFromSource();
        } else {
            ntpCallback.activity.transmitCopy();
        }
    }

    @Override
    public void onError() {
        // show error and retry
        ntpCallback.activity.progressDialog.dismiss();
        ntpCallback.activity.showRetryDialog(ntpCallback.fromSource);
    }

    @Override
    public void onNeedPairing() {
        ntpCallback.activity.progressDialog.dismiss();
        DeviceManager.getInstance().showPairingRequired(ntpCallback.activity,
                ntpCallback.activity.getDeviceSolo());
    }
}
