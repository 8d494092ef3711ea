// Stand-in for the maker's device library (it.cybenex.controldevicelibrary), which can't be had:
// only the members the app calls, written from its callers.
package it.cybenex.controldevicelibrary.sinapsi;

import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;
import it.cybenex.controldevicelibrary.sinapsi.exception.RequestException;

/**
 * A typed request. Its constructor builds the frame with setCommand; the caller then sets one error
 * and one success listener and hands it to RequestManager.addRequest.
 * <p>
 * Clear framing (this class): request [command][params...], response [command][code][data...].
 * The success listener gets the parsed value and the response code.
 */
public abstract class Request<T> extends SinapsiRequest {
    protected byte responseCode;
    protected ErrorListener errorListener;
    protected SuccessListener<T> successListener;

    public interface ErrorListener {
        void onParseError(SinapsiRequest request, byte[] response, ParseResponseException e);

        void onRequestError(SinapsiRequest request, RequestException e);

        void onTimeout(SinapsiRequest request);
    }

    public interface SuccessListener<T> {
        void onSuccess(T result, byte responseCode);
    }

    /** Builds the clear frame [command][params...] ([command] alone when params is null). */
    public void setCommand(byte command, byte[] params) {
        int n = params == null ? 0 : params.length;
        byte[] frame = new byte[1 + n];
        frame[0] = command;
        if (n > 0) {
            System.arraycopy(params, 0, frame, 1, n);
        }
        sendPacket(frame);
    }

    /** Reads [command][code][data...]; data is null when nothing follows the code. */
    @Override
    public T parsePacket(byte[] frame) throws ParseResponseException {
        Packet p = Packet.parse(frame);
        if (p.getPayload().length == 0) {
            throw new ParseResponseException();
        }
        responseCode = p.getPayload()[0];
        byte[] data = null;
        if (p.getPayload().length > 1) {
            data = new byte[p.getPayload().length - 1];
            System.arraycopy(p.getPayload(), 1, data, 0, data.length);
        }
        return parseResponse(responseCode, data);
    }

    public abstract T parseResponse(byte responseCode, byte[] data) throws ParseResponseException;

    public void setErrorListener(ErrorListener listener) {
        errorListener = listener;
    }

    public void setSuccessListener(SuccessListener<T> listener) {
        successListener = listener;
    }

    @SuppressWarnings("unchecked")
    @Override
    void deliverSuccess(Object result) {
        if (successListener != null) {
            successListener.onSuccess((T) result, responseCode);
        }
    }

    @Override
    void deliverParseError(byte[] frame, ParseResponseException e) {
        if (errorListener != null) {
            errorListener.onParseError(this, frame, e);
        }
    }

    @Override
    void deliverRequestError(RequestException e) {
        if (errorListener != null) {
            errorListener.onRequestError(this, e);
        }
    }

    @Override
    void deliverTimeout() {
        if (errorListener != null) {
            errorListener.onTimeout(this);
        }
    }
}
