/*
 * Fetches one user record by 16-bit index, low byte first, under command 0x07. It hands the
 * response payload to DeviceUser.parseBytes; that payload is null when the reply held only the
 * code.
 */
package it.cybenex.app.and.request;

import it.cybenex.app.and.model.DeviceUser;

public class GetDeviceUserRequest extends SecureRequest<DeviceUser> {
    public static byte commandCode = 0x07;

    public GetDeviceUserRequest(int index) {
        byte[] payload = new byte[3];
        payload[0] = 3;
        payload[1] = (byte) (index & 0xFF);
        payload[2] = (byte) ((index >> 8) & 0xFF);

        setCommand(commandCode, payload);
    }

    @Override
    public DeviceUser parseResponse(byte responseCode, byte[] responsePayload) {
        return DeviceUser.parseBytes(responsePayload);
    }
}
