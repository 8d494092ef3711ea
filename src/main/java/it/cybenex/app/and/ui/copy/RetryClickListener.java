/*
 * Handles the answer to RegisterManuallyActivity's retry dialog. Only the positive button acts: it
 * posts a RetryRunnable, built from this listener with its activity and fromSource flag, to the
 * activity's handler, and other buttons do nothing.
 */
package it.cybenex.app.and.ui.copy;

import android.content.DialogInterface;

class RetryClickListener implements DialogInterface.OnClickListener {

        final boolean fromSource;

        final RegisterManuallyActivity activity;

        RetryClickListener(RegisterManuallyActivity activity, boolean fromSource) {
            this.fromSource = fromSource;
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // retry 
                activity.handler.post(new RetryRunnable(this));
            }
        }
    }
