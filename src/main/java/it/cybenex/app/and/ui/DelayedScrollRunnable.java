/*
 * Defers the scroll-and-open step: run() posts a ScrollAndOpenRunnable 400 ms later on a new
 * Handler bound to the calling thread's looper.
 */
package it.cybenex.app.and.ui;

import android.os.Handler;

import it.cybenex.app.and.model.ControlAction;

class DelayedScrollRunnable implements Runnable {

    final MainActivity activity;
    final ControlAction action;

    DelayedScrollRunnable(MainActivity activity, ControlAction action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void run() {
        Handler handler = new Handler();
        handler.postDelayed(new ScrollAndOpenRunnable(this), 400);
    }
}
