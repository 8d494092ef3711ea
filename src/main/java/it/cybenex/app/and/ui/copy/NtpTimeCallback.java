/*
 * Receives network time for RegisterManuallyActivity and passes it to DeviceManager.setDeviceTime.
 * It chains a ClockSetCallback so the interrupted copy resumes once the device clock is set, and
 * fromSource travels along to choose which copy runs again.
 */
package it.cybenex.app.and.ui.copy;

import common.android.util.log.Logger;

import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.helper.NetworkTimeFetcher;

import org.joda.time.DateTime;

class NtpTimeCallback implements NetworkTimeFetcher.TimeCallback {

        final RegisterManuallyActivity activity;

        final boolean fromSource;

        NtpTimeCallback(RegisterManuallyActivity activity, boolean fromSource) {
            this.activity = activity;
            this.fromSource = fromSource;
        }

        @Override
        public void onTimeReceived(DateTime date) {
            Logger.debug(RegisterManuallyActivity.logTag, "Date from NTP server: " + date.toString());
            DeviceManager.getInstance().setDeviceTime(activity, activity.getDeviceSolo(), date, new ClockSetCallback(this));
        }

        @Override
        public void onError() {
            // With no time there is no clock to set, so the progress dialog closes and the retry
            // prompt appears.
            activity.progressDialog.dismiss();
            activity.showRetryDialog(fromSource);
        }
    }
