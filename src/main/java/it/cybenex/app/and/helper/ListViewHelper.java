package it.cybenex.app.and.helper;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Sizes lists that sit inside a ScrollView, where a ListView would otherwise show one row only.
 */
public class ListViewHelper {

    /**
     * Sets the list's height to the sum of its rows and dividers, measured at the list's width.
     * Call it after the adapter's items change. A list without adapter is left as it is.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), listView.getWidth() > 0 ? View.MeasureSpec.AT_MOST : View.MeasureSpec.UNSPECIFIED);
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, listView);
            if (row.getLayoutParams() == null) {
                row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            row.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height += row.getMeasuredHeight();
        }
        if (adapter.getCount() > 1) {
            height += listView.getDividerHeight() * (adapter.getCount() - 1);
        }
        setHeight(listView, height + listView.getPaddingTop() + listView.getPaddingBottom());
    }

    /**
     * Collapses the list to no height, on the activity's UI thread.
     */
    public static void resetHeight(Activity activity, final ListView listView) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setHeight(listView, 0);
            }
        });
    }

    protected static void setHeight(ListView listView, int height) {
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        if (params == null) {
            return;
        }
        params.height = height;
        listView.setLayoutParams(params);
        listView.requestLayout();
    }
}
