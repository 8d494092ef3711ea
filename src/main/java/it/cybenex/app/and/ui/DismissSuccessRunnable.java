/*
 * Dismisses the date progress dialog; SetDateCallback posts it through UiThreadHelper once the
 * device accepts the time.
 */
package it.cybenex.app.and.ui;

class DismissSuccessRunnable implements Runnable {

    final SetDateCallback callback;

    DismissSuccessRunnable(SetDateCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.dateSync.fragment.dateDialog.dismiss();
    }
}
