/*
 * Handles the name-change retry prompt. The positive button posts a RetryNameRunnable on the
 * activity's handler, which re-sends the stored name through setDeviceName. Other buttons do
 * nothing here.
 */
package it.cybenex.app.and.ui.advanced;

import android.content.DialogInterface;

class RetryNameListener implements DialogInterface.OnClickListener
{
    final DeviceDoryAdvancedDetailsActivity activity;
    final String name;

    RetryNameListener(DeviceDoryAdvancedDetailsActivity activity, String name)
    {
        this.activity = activity;
        this.name = name;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        if (which == DialogInterface.BUTTON_POSITIVE)
        {
            activity.handler.post(new RetryNameRunnable(this));
        }
    }
}
