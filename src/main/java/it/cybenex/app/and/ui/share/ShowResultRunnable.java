package it.cybenex.app.and.ui.share;

import shared.android.ui.common.helper.DialogHelper;
import it.cybenex.app.and.open.R;

/**
 * Runs on the UI thread once all contacts are done. The message depends on the mode and on the
 * combined success flag.
 */
class ShowResultRunnable implements Runnable {
    final CreateSharesTask task;

    ShowResultRunnable(CreateSharesTask createSharesTask) {
        this.task = createSharesTask;
    }

    @Override
    public void run() {
        task.dialog.dismiss();

        String text = "";
        if (task.activity.editMode) {
            if (!task.success.get()) {
                text = task.activity.getString(R.string.sharedetails_share_edit_error);
            } else {
                text = task.activity.getString(R.string.sharedetails_share_edited);
            }
        } else {
            // A single failed contact reports an error for the whole batch, even if the other
            // shares were created.
            if (!task.success.get()) { //at least one error
                text = task.activity.getString(R.string.sharedetails_share_create_error);
            } else if (task.activity.contacts.size() > 1) {
                text = task.activity.getString(R.string.sharedetails_multi_shares_created);
            } else {
                text = task.activity.getString(R.string.sharedetails_share_created);
            }
        }

        DialogHelper.showMessage(task.activity, text, new FinishOnClickListener(this));
    }
}
