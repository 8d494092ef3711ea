package it.cybenex.app.and.request;

import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;

/**
 * Raised for response code 8 by RequestAddUserWithToken: the device has no free user slot.
 */
public class NoMoreUsersException extends ParseResponseException {
}
