// Stand-in for the maker's device library (it.cybenex.controldevicelibrary), which can't be had:
// only the members the app calls, written from its callers.
package it.cybenex.controldevicelibrary.sinapsi.exception;

/**
 * A request that could not be sent (not connected, write failed, link dropped while waiting);
 * handed to Request.ErrorListener.onRequestError.
 */
public class RequestException extends Exception {
    private static final long serialVersionUID = 1L;

    public RequestException(String message) {
        super(message);
    }
}
