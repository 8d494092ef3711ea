/*
 * Reads user counters from the device under command 0x07 as four little-endian 16-bit values and
 * wraps them in UsersData.
 */
package it.cybenex.app.and.request;

import it.cybenex.app.and.model.UsersData;

public class GetUsersDataRequest extends SecureRequest<UsersData> {
    public static byte commandCode = 0x07;

    public GetUsersDataRequest() {
        byte[] payload = new byte[1];
        payload[0] = 2;

        setCommand(commandCode, payload);
    }

    @Override
    public UsersData parseResponse(byte responseCode, byte[] responsePayload) {
        // Shift binds tighter than |, so this is low | (high << 8); bytes 0x05, 0x01 give 261, and
        // the payload needs at least eight bytes.
        int usersIndex = (responsePayload[0] & 0xFF) | (responsePayload[1] & 0xFF) << 8;
        int customUsers = (responsePayload[2] & 0xFF) | (responsePayload[3] & 0xFF) << 8;
        int currentUserIndex = (responsePayload[4] & 0xFF) | (responsePayload[5] & 0xFF) << 8;
        int actualUserIndex = (responsePayload[6] & 0xFF) | (responsePayload[7] & 0xFF) << 8;

        // Argument order differs from wire order: the constructor takes bytes 2-3, 6-7, 0-1, then
        // 4-5.
        return new UsersData(customUsers, actualUserIndex, usersIndex, currentUserIndex);
    }

}
