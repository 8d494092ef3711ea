/*
 * Dismisses the date progress dialog; DateSyncCallback posts it through UiThreadHelper when the
 * time fetch fails.
 */
package it.cybenex.app.and.ui;

class DismissDialogRunnable implements Runnable {

    final DateSyncCallback dateSync;

    DismissDialogRunnable(final DateSyncCallback dateSync) {
        this.dateSync = dateSync;
    }

    @Override
    public void run() {
        dateSync.fragment.dateDialog.dismiss();
    }
}
