/*
 * Runs on a worker thread and creates one share link for each contact on the activity. It sends
 * the requests one at a time, blocking on a fresh latch until each reply arrives, and then posts a
 * ShowResultRunnable to the UI thread. The success flag starts as true in the caller, and
 * CreateLinkCallback clears it when any request fails.
 */
package it.cybenex.app.and.ui.share;

import android.app.Dialog;

import common.android.app.ui.helper.UiThreadHelper;
import it.cybenex.app.and.helper.PhoneNumberFormatter;
import it.cybenex.app.and.model.Contact;
import it.cybenex.app.and.network.NetworkController;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

class ShareCreator implements Runnable {
    final ShareLinkDetailsActivity activity;
    final AtomicBoolean success;
    final Dialog dialog;

    ShareCreator(ShareLinkDetailsActivity activity, AtomicBoolean success, Dialog dialog) {
        this.activity = activity;
        this.success = success;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        for (Contact contact : activity.contacts) {
            String phoneNumber = PhoneNumberFormatter.normalizePhoneNumber(contact.getPhone());

            // Contacts whose number normalizes to null are skipped without a request, and they
            // leave the success flag untouched.
            if (phoneNumber != null) {
                // The same shared link object is reused, with its destination overwritten on each
                // pass, so waiting for each reply keeps two requests from sharing it at once.
                activity.shareBuildLink.getShareDeviceLink().setDestinationPhoneNumber(phoneNumber);

                CountDownLatch respLatch = new CountDownLatch(1);
                NetworkController.get().createShareDeviceLink(activity.shareBuildLink, new CreateLinkCallback(this, respLatch));

                try {
                    respLatch.await();
                } catch (InterruptedException ex) {
                    /* ignored */
                }
            }
        }

        UiThreadHelper.runOnUiThread(activity, new ShowResultRunnable(this));
    }
}
