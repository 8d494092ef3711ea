package it.cybenex.app.and.request.dory;

import device.library.core.request.BaseRequest;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;

public class OpenCloseDoorWithToken extends BaseRequest<Boolean> {
    /**
     * Inner (non-static) exception classes, so creating one requires an enclosing
     * OpenCloseDoorWithToken instance.
     */
    public class NeedDateException extends ParseResponseException {
    }
    public class UnAuthorizedException extends ParseResponseException {
    }
}
