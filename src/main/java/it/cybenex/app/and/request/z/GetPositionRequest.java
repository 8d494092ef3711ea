/*
 * Reads one channel's position with command 0x01 and sub-command 0x02. It returns the first reply
 * byte unsigned and throws ResponseCodeException when the response code is not 0x00.
 */
package it.cybenex.app.and.request.z;

import it.cybenex.app.and.request.ResponseCodeException;
import it.cybenex.app.and.request.SecureRequest;

public class GetPositionRequest extends SecureRequest<Integer> {

    public static byte commandCode = 0x01;

    public GetPositionRequest(int channel) {

        byte[] data = new byte[2];
        data[0] = 0x02;
        data[1] = (byte) (channel & 0xFF);

        setCommand(commandCode, data);
    }

    @Override
    public Integer parseResponse(byte responseCode, byte[] data) throws ResponseCodeException {
        if (responseCode == (byte) 0x00) {
            // The mask maps 0xFF to 255, so the result always lies between 0 and 255.
            return data[0] & 0xFF;
        } else {
            throw new ResponseCodeException(responseCode);
        }
    }

}
