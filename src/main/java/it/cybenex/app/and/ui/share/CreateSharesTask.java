/*
 * Creates one share per selected contact on a background thread, reading the token, actions,
 * device and contacts from the ShareDetailsActivity. Each request gets its own one-count latch
 * with a CreateShareListener, so requests run one after another and any failure clears the shared
 * success flag. When the loop ends, the result message is posted to the UI thread.
 */
package it.cybenex.app.and.ui.share;

import android.app.Dialog;

import common.android.app.ui.helper.UiThreadHelper;
import it.cybenex.app.and.db.ControlUserStore;
import it.cybenex.app.and.helper.PhoneNumberFormatter;
import it.cybenex.app.and.model.Contact;
import it.cybenex.app.and.model.Share;
import it.cybenex.app.and.model.ShareToken;
import it.cybenex.app.and.network.NetworkController;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

class CreateSharesTask implements Runnable {

    final ShareDetailsActivity activity;
    final AtomicBoolean success;
    final Dialog dialog;

    CreateSharesTask(ShareDetailsActivity activity, AtomicBoolean success, Dialog dialog) {
        this.activity = activity;
        this.success = success;
        this.dialog = dialog;
    }

    @Override
    public void run() {

        for (Contact contact : activity.contacts) {
            // The new ID is set before toByteArray below, so each share's raw token is produced
            // after its own fresh ID.
            activity.token.setId(ShareToken.generateId()); //generate new IDs

            final Share share = new Share();
            share.setActions(activity.actions);
            share.setStartDate(activity.token.getStartDate());
            // Expiration is start plus durationHours minus 24; e.g. 48 hours gives start plus 24
            // hours.
            share.setExpirationDate(activity.token.getStartDate().plusHours(activity.token.getDurationHours() - 24));
            share.setDeviceSerial(activity.device.getSerial());
            share.setShareTokenRaw(activity.token.toByteArray());
            share.setCreatorUid(ControlUserStore.get().getUser().getUid());

            String phoneNumber = PhoneNumberFormatter.normalizePhoneNumber(contact.getPhone());
            // Contacts whose number does not normalize are skipped: no request is sent and the
            // success flag is left as it is.
            if (phoneNumber != null) {
                share.setDestinationPhoneNumber(phoneNumber);

                final CountDownLatch latch = new CountDownLatch(1);

                NetworkController.get().createShare(share, new CreateShareListener(this, latch));

                try {
                    // Blocks until the listener counts down, so this must run off the UI thread.
                    // If the thread is interrupted, the wait ends and the loop moves on.
                    latch.await();
                } catch (InterruptedException e) {
                    //ignored
                }
            }
        }

        // Runs only after every latch has been released or skipped, so ShowResultRunnable sees the
        // final success value.
        UiThreadHelper.runOnUiThread(activity, new ShowResultRunnable(this));
    }

}
