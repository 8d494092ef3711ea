/*
 * Handles the daylight-saving retry prompt. The positive button posts a RetryDaylightRunnable on
 * the activity's handler, which re-sends the stored enabled value. Other buttons do nothing here.
 */
package it.cybenex.app.and.ui.advanced;

import android.content.DialogInterface;

class RetryDaylightListener implements DialogInterface.OnClickListener
{
    final DeviceDoryAdvancedDetailsActivity activity;
    final boolean enabled;

    RetryDaylightListener(DeviceDoryAdvancedDetailsActivity activity, boolean status)
    {
        this.activity = activity;
        this.enabled = status;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        if (which == DialogInterface.BUTTON_POSITIVE)
        {
            activity.handler.post(new RetryDaylightRunnable(this));
        }
    }
}
