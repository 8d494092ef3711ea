// Stand-in of the outside helper library's ObjectListAdapter, which can't be had: a list adapter
// over AbstractDto rows, each row creating and binding its own view.
package it.app3.android.ut.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class ObjectListAdapter<T, D extends AbstractDto<T>> extends BaseAdapter {

    private final List<D> items = new ArrayList<>();
    private Context context;

    public ObjectListAdapter(Context context) {
        this.context = context;
    }

    /** The live list of rows. */
    public List<D> getItems() {
        return items;
    }

    /** Appends a row; call refresh to show it. */
    public void addItem(D item) {
        items.add(item);
    }

    /** Removes that row; call refresh to show it. */
    public void removeItem(D item) {
        items.remove(item);
    }

    /** Removes all rows; call refresh to show it. */
    public void clearItems() {
        items.clear();
    }

    /**
     * Takes the context (when not null) and redraws the list, at once when on the UI thread of
     * an activity, else posted there.
     */
    public void refresh(Context context) {
        if (context != null) {
            this.context = context;
        }
        if (this.context instanceof Activity) {
            ((Activity) this.context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        } else {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public D getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        D dto = items.get(position);
        ObjectListAdapter<T, AbstractDto<T>> self = (ObjectListAdapter<T, AbstractDto<T>>) (ObjectListAdapter<?, ?>) this;
        Context ctx = context != null ? context : parent.getContext();
        View view = convertView != null ? convertView : dto.createView(ctx, self);
        dto.bindView(ctx, view, self);
        return view;
    }
}
