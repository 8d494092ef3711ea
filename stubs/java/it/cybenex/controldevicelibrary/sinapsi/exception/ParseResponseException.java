// Stand-in for the maker's device library (it.cybenex.controldevicelibrary), which can't be had:
// only the members the app calls, written from its callers.
package it.cybenex.controldevicelibrary.sinapsi.exception;

/**
 * A response that could not be read; handed to Request.ErrorListener.onParseError.
 */
public class ParseResponseException extends Exception {
    private static final long serialVersionUID = 1L;

    public ParseResponseException() {
    }

    public ParseResponseException(Throwable cause) {
        super(cause);
    }
}
