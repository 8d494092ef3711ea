// Stand-in of the outside toast library that the app calls, which can't be had: coloured toasts
// for a success, an error and a warning, each optionally with an icon.
package common.android.app.ui.helper;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;
import android.widget.Toast;

public class ToastHelper {

    public static Toast success(Context context, CharSequence message, int duration, boolean withIcon) {
        return make(context, message, duration, withIcon, Color.rgb(56, 142, 60), android.R.drawable.checkbox_on_background);
    }

    public static Toast error(Context context, CharSequence message, int duration, boolean withIcon) {
        return make(context, message, duration, withIcon, Color.rgb(211, 47, 47), android.R.drawable.presence_busy);
    }

    public static Toast warning(Context context, CharSequence message, int duration, boolean withIcon) {
        return make(context, message, duration, withIcon, Color.rgb(230, 81, 0), android.R.drawable.ic_dialog_alert);
    }

    /** A toast (not yet shown) with white text on the given colour. */
    private static Toast make(Context context, CharSequence message, int duration, boolean withIcon, int color, int icon) {
        int padding = Math.round(12 * context.getResources().getDisplayMetrics().density);
        TextView text = new TextView(context);
        text.setText(message);
        text.setTextColor(Color.WHITE);
        text.setBackgroundColor(color);
        text.setPadding(padding, padding, padding, padding);
        if (withIcon) {
            text.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
            text.setCompoundDrawablePadding(padding);
        }
        Toast toast = new Toast(context);
        toast.setDuration(duration);
        toast.setView(text);
        return toast;
    }
}
