/*
 * Reads one channel's dimmer level with command 0x01 and sub-command 0x03. It returns the first
 * reply byte as 0–255 and throws ResponseCodeException for any nonzero response code.
 */
package it.cybenex.app.and.request.z;

import it.cybenex.app.and.request.ResponseCodeException;
import it.cybenex.app.and.request.SecureRequest;

public class GetDimmerRequest extends SecureRequest<Integer> {

    public static byte commandCode = 0x01;

    public GetDimmerRequest(int channel) {

        byte[] data = new byte[2];
        data[0] = 0x03;
        data[1] = (byte) (channel & 0xFF);

        setCommand(commandCode, data);
    }

    @Override
    public Integer parseResponse(byte responseCode, byte[] data) throws ResponseCodeException {
        if (responseCode == (byte) 0x00) {
            // The mask keeps values above 127 positive, so byte 0xC8 returns 200 rather than -56.
            return data[0] & 0xFF;
        } else {
            throw new ResponseCodeException(responseCode);
        }
    }

}
