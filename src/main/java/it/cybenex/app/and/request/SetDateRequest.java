/*
 * Sends a time to the device as epoch seconds under command 0x10 and reports success for response
 * code 0.
 */
package it.cybenex.app.and.request;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class SetDateRequest extends SecureRequest<Boolean> {
    public static byte commandCode = 0x10;

    public SetDateRequest(DateTime dateTime) {
        dateTime = dateTime.withZone(DateTimeZone.UTC);
        // Integer division drops the milliseconds, so 1999 ms becomes 1 second.
        long seconds = dateTime.getMillis() / 1000;

        byte[] payload = new byte[5];
        payload[0] = 1;
        // Low 32 bits, little-endian, so 0x01020304 seconds go out as 04 03 02 01; higher bits are
        // dropped.
        payload[1] = (byte) (seconds & 0xFF);
        payload[2] = (byte) ((seconds >> 8) & 0xFF);
        payload[3] = (byte) ((seconds >> 16) & 0xFF);
        payload[4] = (byte) ((seconds >> 24) & 0xFF);

        setCommand(commandCode, payload);
    }

    @Override
    public Boolean parseResponse(byte responseCode, byte[] responsePayload) {
        return responseCode == 0;
    }
}
