package it.cybenex.app.and.network;

import com.google.gson.annotations.Expose;

/**
 * Envelope of the service's list answers, {"items": [...]}; used as ListResponse<List<X>>.
 */
public class ListResponse<T> {

    @Expose
    public T items;
}
