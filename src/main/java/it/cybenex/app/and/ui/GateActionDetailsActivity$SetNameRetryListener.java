package it.cybenex.app.and.ui;

import android.content.DialogInterface;

/**
 * Used once automatic rename retries are exhausted. The positive button posts one more rename with
 * the same name on the activity's handler.
 */
class GateActionDetailsActivity$SetNameRetryListener implements DialogInterface.OnClickListener {

	final GateActionDetailsActivity activity;
    final String name;

    GateActionDetailsActivity$SetNameRetryListener(GateActionDetailsActivity activity, String name) {
    	this.activity = activity;
        this.name = name;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // yes
            activity.handler.post(new GateActionDetailsActivity$SetNameRetryListener$SetNameRetryTask(this));
        }
    }

}
