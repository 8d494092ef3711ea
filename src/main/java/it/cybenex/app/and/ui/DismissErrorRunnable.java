/*
 * Dismisses the date progress dialog; SetDateCallback posts it through UiThreadHelper when pairing
 * is needed or the device reports an error.
 */
package it.cybenex.app.and.ui;

class DismissErrorRunnable implements Runnable {

    final SetDateCallback callback;

    DismissErrorRunnable(SetDateCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.dateSync.fragment.dateDialog.dismiss();
    }
}
