/*
 * Signals that a token was already used; SecureRequest.parsePacket rethrows it with its type kept.
 */
package it.cybenex.app.and.request;

import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;

public class TokenAlreadyUsedException extends ParseResponseException {
    private static final long serialVersionUID = 3678212416129729829L;
}
