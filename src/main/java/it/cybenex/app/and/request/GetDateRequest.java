/*
 * Reads a timestamp from the device as seconds since the Unix epoch and returns it as a Joda
 * DateTime in the default zone.
 */
package it.cybenex.app.and.request;

import android.util.Log;

import org.joda.time.DateTime;

public class GetDateRequest extends SecureRequest<DateTime> {
    public static byte commandCode = 0x11;

    public GetDateRequest() {
        byte[] payload = new byte[1];
        payload[0] = 1;

        setCommand(commandCode, payload);
    }

    @Override
    public DateTime parseResponse(byte responseCode, byte[] responsePayload) {
        // Four bytes, little-endian; the final & 0xFFFFFFFFL keeps the value unsigned, so bytes FF
        // FF FF FF give 4294967295 rather than -1.
        long epochSec = ((((int) responsePayload[0]) & 0xff) | ((((int) responsePayload[1]) & 0xff) << 8)
                | ((((int) responsePayload[2]) & 0xff) << 16) | ((((int) responsePayload[3]) & 0xff) << 24)) & 0xFFFFFFFFL;

        Log.d("GetDate", "date epoch: " + epochSec);

        // Seconds times 1000 gives the milliseconds DateTime expects.
        return new DateTime(epochSec * 1000);
    }

}
