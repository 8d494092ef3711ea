// Stand-in of the outside UI helper library's DialogHelper, which can't be had: the dialogs the
// app shows (message, confirm, progress, terms web page, date picker), built on the platform's
// AlertDialog, ProgressDialog and DatePickerDialog.
package common.android.app.ui.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

public class DialogHelper {

    /** Receives the date picked in {@link #showDatePicker}. */
    public interface DateSelectListener {
        void onDateSelected(Date date);
    }

    /**
     * One-button message. May be called from any thread; it is shown on the UI thread, not at all
     * when the activity is gone. The button calls the listener (if any) and closes the dialog.
     */
    public static void showMessage(final Activity activity, final String message, final DialogInterface.OnClickListener listener) {
        onUi(activity, new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, listener)
                        .show();
            }
        });
    }

    /** Two-button question; the listener gets BUTTON_POSITIVE or BUTTON_NEGATIVE. */
    public static void showConfirmDialog(Activity activity, String message, String positive, String negative,
                                         DialogInterface.OnClickListener listener) {
        showConfirmDialog(activity, null, message, positive, negative, listener);
    }

    /** Two-button question with a title. */
    public static void showConfirmDialog(final Activity activity, final String title, final String message, final String positive,
                                         final String negative, final DialogInterface.OnClickListener listener) {
        onUi(activity, new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(positive, listener)
                        .setNegativeButton(negative, listener)
                        .show();
            }
        });
    }

    /** Two-button question whose content is the web page at url (e.g. terms to accept). */
    public static void showWebConfirm(final Activity activity, final String title, final String url, final String positive,
                                      final String negative, final DialogInterface.OnClickListener listener) {
        onUi(activity, new Runnable() {
            @Override
            public void run() {
                WebView webView = new WebView(activity);
                webView.loadUrl(url);
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setView(webView)
                        .setCancelable(false)
                        .setPositiveButton(positive, listener)
                        .setNegativeButton(negative, listener)
                        .show();
            }
        });
    }

    /** Indeterminate spinner with the message, shown at once (call on the UI thread); the caller dismisses it. */
    public static ProgressDialog showProgressDialog(Activity activity, String message) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    /**
     * Horizontal bar from 0 to 100 that the caller advances with setProgress; its button carries
     * cancelLabel, calls onCancel and closes the dialog.
     */
    public static ProgressDialog showCancelableProgress(Activity activity, String message, String cancelLabel,
                                                        DialogInterface.OnClickListener onCancel) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMessage(message);
        dialog.setMax(100);
        dialog.setCancelable(false);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelLabel, onCancel);
        dialog.show();
        return dialog;
    }

    /**
     * Date picker starting at initial (today when null). The listener gets the picked day with
     * the initial time of day; cancelling calls nothing.
     */
    public static void showDatePicker(final Activity activity, Date initial, final DateSelectListener listener) {
        final Calendar calendar = Calendar.getInstance();
        if (initial != null) {
            calendar.setTime(initial);
        }
        onUi(activity, new Runnable() {
            @Override
            public void run() {
                new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        calendar.set(year, month, dayOfMonth);
                        listener.onDateSelected(calendar.getTime());
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
    }

    private static void onUi(final Activity activity, final Runnable show) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    show.run();
                }
            }
        });
    }
}
