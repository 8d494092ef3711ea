/*
 * Selects the delayed action in both pagers and calls openGate on its page. Any exception is
 * swallowed, such as a ClassCastException when that page is not a GateFragment, leaving the pagers
 * as far as they got.
 */
package it.cybenex.app.and.ui;

class ScrollAndOpenRunnable implements Runnable {

    final DelayedScrollRunnable delayed;

    ScrollAndOpenRunnable(DelayedScrollRunnable delayed) {
        this.delayed = delayed;
    }

    @Override
    public void run() {
        try {
            int pos = delayed.activity.adapter.getPosition(delayed.action);
            delayed.activity.devicesPager.setActionSelected(delayed.action);
            delayed.activity.viewPager.setCurrentItem(pos);

            GateFragment fragment = (GateFragment) delayed.activity.adapter.getItem(pos);
            fragment.openGate();
        } catch (Exception e) {
        }

    }
}
