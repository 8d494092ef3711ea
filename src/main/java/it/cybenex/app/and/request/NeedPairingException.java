package it.cybenex.app.and.request;

import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;

/**
 * Raised when the device answers with the two-byte [command][0xCE] or [command][0xCD] frame: it
 * does not know this user.
 */
public class NeedPairingException extends ParseResponseException {
}
