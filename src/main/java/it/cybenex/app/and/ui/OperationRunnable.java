/*
 * Worker body started by DoryFragment.openOrClose: it pauses 240 ms, then deletes the device's
 * shares and hands the next step to PreparedCallback.
 */
package it.cybenex.app.and.ui;

import it.cybenex.app.and.helper.ShareManager;

class OperationRunnable implements Runnable {

    final DoryFragment fragment;
    final boolean open;

    OperationRunnable(final DoryFragment fragment, final boolean open) {
        this.fragment = fragment;
        this.open = open;
    }

    @Override
    public void run() {
        try {
            // An interrupt only shortens the pause; the deletion still runs.
            Thread.sleep(240);
        } catch (final InterruptedException ignored) {
            // no-op
        }

        // Delete shares
        ShareManager.deleteShares(fragment.getContext(), fragment.device, new PreparedCallback(this));
    }
}
