// Stand-in of the outside helper library's AbstractDto, which can't be had: one row of an
// ObjectListAdapter, holding its item and creating and binding its row view.
package it.app3.android.ut.adapter;

import android.content.Context;
import android.view.View;

public abstract class AbstractDto<T> {

    private final T item;

    public AbstractDto(T item) {
        this.item = item;
    }

    public T getItem() {
        return item;
    }

    /** Kind of row view, for reuse between rows (ObjectListAdapter has one kind: 0). */
    public abstract int getViewType();

    /** Creates a new row view; the adapter may be null. */
    public abstract View createView(Context context, ObjectListAdapter<T, AbstractDto<T>> adapter);

    /** Fills a view from createView with this row's item; the adapter may be null. */
    public abstract void bindView(Context context, View view, ObjectListAdapter<T, AbstractDto<T>> adapter);
}
