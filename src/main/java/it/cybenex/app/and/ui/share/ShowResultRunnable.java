/*
 * Shows the final message of a share-creation run, either for a CreateSharesTask or for a
 * ShareCreator; the constructor used sets exactly one of task and creator. run dismisses the
 * owner's progress dialog and picks the text from editMode, the shared success flag and the
 * contact count. It then shows the text with a FinishOnClickListener, which closes the activity on
 * any button. CreateSharesTask posts it to the UI thread after its loop ends.
 */
package it.cybenex.app.and.ui.share;

import common.android.app.ui.helper.DialogHelper;
import it.cybenex.app.and.open.R;

class ShowResultRunnable implements Runnable {
    final CreateSharesTask task;
    final ShareCreator creator;

    ShowResultRunnable(CreateSharesTask createSharesTask) {
        this.task = createSharesTask;
        this.creator = null;
    }

    ShowResultRunnable(ShareCreator creator) {
        this.task = null;
        this.creator = creator;
    }

    @Override
    public void run() {
        // A ShareCreator owner takes its own path, and the task field is null then.
        if (creator != null) {
            showCreatorResult();
            return;
        }
        task.dialog.dismiss();

        String text = "";
        // In edit mode the contact count is ignored; only success or failure decides the text.
        if (task.activity.editMode) {
            if (!task.success.get()) {
                text = task.activity.getString(R.string.sharedetails_share_edit_error);
            } else {
                text = task.activity.getString(R.string.sharedetails_share_edited);
            }
        } else {
            // One failed contact gives the error text for the whole run. Otherwise, more than one
            // contact gives the multi text, and one contact gives the single text, even when that
            // contact was skipped.
            if (!task.success.get()) { //at least one error
                text = task.activity.getString(R.string.sharedetails_share_create_error);
            } else if (task.activity.contacts.size() > 1) {
                text = task.activity.getString(R.string.sharedetails_multi_shares_created);
            } else {
                text = task.activity.getString(R.string.sharedetails_share_created);
            }
        }

        // Any button on this message ends the flow through FinishOnClickListener.
        DialogHelper.showMessage(task.activity, text, new FinishOnClickListener(this));
    }

    /**
     * For a ShareCreator (ShareLinkDetailsActivity): the message from editMode, success and the
     * contact count. A run in which every contact was skipped still reports success.
     */
    private void showCreatorResult() {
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
