/*
 * Base for a Boolean request that declares two parse-failure exception types, which subclasses can
 * throw while reading a reply.
 */
package it.cybenex.app.and.request.dory;

import it.cybenex.controldevicelibrary.sinapsi.Request;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;

public abstract class OpenCloseDoorWithToken extends Request<Boolean> {
    public class NeedDateException extends ParseResponseException {
    }
    public class UnAuthorizedException extends ParseResponseException {
    }
}
