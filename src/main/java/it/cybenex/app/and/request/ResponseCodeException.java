/*
 * Carries a response code and shows it in toString.
 */
package it.cybenex.app.and.request;

import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;

public class ResponseCodeException extends ParseResponseException {
    protected int mResponseCode;

    /**
     * Byte codes passed in are widened with sign, so 0xCC is stored and printed as
     * ResponseCodeException{mResponseCode=-52}.
     */
    public ResponseCodeException(int responseCode) {
        mResponseCode = responseCode;
    }

    @Override
    public String toString() {
        return "ResponseCodeException{" +
                "mResponseCode=" + mResponseCode +
                '}';
    }
}
