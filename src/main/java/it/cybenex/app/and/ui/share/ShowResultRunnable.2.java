package it.cybenex.app.and.ui.share;

import common.android.lib.ui.helper.DialogHelper;
import it.cybenex.app.and.open.R;

/**
 * Picks the message from editMode, success and the contact count. A run in which every contact was
 * skipped still reports success.
 */
class ShowResultRunnable implements Runnable {
    final ShareCreator creator;

    ShowResultRunnable(ShareCreator creator) {
        this.creator = creator;
    }

    @Override
    public void run() {
        creator.dialog.dismiss();

        String message = "";
        if (creator.activity.editMode) {
            if (!creator.success.get()) {
                message = creator.activity.getString(R.string.sharedetails_share_edit_error);
            } else {
                message = creator.activity.getString(R.string.sharedetails_share_edited);
            }
        } else {
            if (!creator.success.get()) {
                message = creator.activity.getString(R.string.sharedetails_share_create_error);
            } else {
                // The plural message depends on the contact count, not on how many links were
                // actually created.
                if (creator.activity.contacts.size() > 1) {
                    message = creator.activity.getString(R.string.sharedetails_multi_shares_created);
                } else {
                    message = creator.activity.getString(R.string.sharedetails_share_created);
                }
            }
        }

        DialogHelper.showMessage(creator.activity, message, new FinishOnClickListener(this));
    }
}
