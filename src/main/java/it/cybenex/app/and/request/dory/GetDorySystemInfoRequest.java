/*
 * Requests a system-information block and decodes a success reply into a DorySystemInfo; any
 * non-zero response code gives null. The reply is a 21-byte header of little-endian integers and
 * one-byte fields, followed by text of variable length.
 */
package it.cybenex.app.and.request.dory;

import it.cybenex.app.and.model.DorySystemInfo;
import it.cybenex.app.and.request.SecureRequest;

public class GetDorySystemInfoRequest extends SecureRequest<DorySystemInfo> {
    public static byte opcode = 0x14;

    public GetDorySystemInfoRequest() {
        byte[] data = new byte[1];
        data[0] = (byte) 0x00ff;
        setCommand(opcode, data);
    }

    @Override
    public DorySystemInfo parseResponse(byte responseCode, byte[] data) {
        if (responseCode == 0) {
            // Each byte is masked to 0..255 before shifting, then combined little-endian, so bytes
            // 01 02 00 00 give 0x0201 = 513; without the mask a byte above 0x7F would sign-extend
            // and fill the upper bits.
            int sysID = ( data[ 0 ] & 0x000000FF ) |
                        (( data[ 1 ] & 0x000000FF ) << 8) |
                        (( data[ 2 ] & 0x000000FF ) << 16) |
                        (( data[ 3 ] & 0x000000FF ) << 24);
            // The two bytes are combined as an int and then widened, so the double always holds a
            // whole number, for example 05 01 gives 0x0105 = 261.0.
            double fwVersion = ( data[ 4 ] & 0x00FF ) |
                            (( data[ 5 ] & 0x00FF ) << 8);
            int buildVersion = ( data[ 6 ] & 0x00FF ) |
                            (( data[ 7 ] & 0x00FF ) << 8);
            int registeredDevice = (data[8] & 0x000000FF) |
                            ((data[9] & 0x000000FF) << 8) |
                            ((data[10] & 0x000000FF) << 16) |
                            ((data[11] & 0x000000FF) << 24);
            int sysType = data[12] & 0x00ff;
            // Flag bytes count as true only when they equal exactly 1; 0, 2 or 0xFF all read as
            // false.
            boolean activeApps = (data[13] & 0x00ff) == 1;
            int numberDevice = data[14] & 0x00ff;
            boolean wiFiEna = (data[15] & 0x00ff) == 1;
            boolean activeTokens = (data[16] & 0x00ff) == 1;
            int notifications = data[17] & 0x00ff;
            boolean firebaseReg = (data[18] & 0x00ff) == 1;
            int timezoneID = data[19] & 0x00ff;
            boolean timeDaylight = (data[20] & 0x00ff) == 1;
            // The text runs from offset 21 to the end, so a 21-byte reply gives an empty string; a
            // shorter reply throws while the header is read.
            byte[] doryMessageBytes = new byte[data.length - 21];
            System.arraycopy(data, 21, doryMessageBytes, 0, doryMessageBytes.length);
            String telegram = new String(doryMessageBytes);
            // The arguments are not in parse order: registeredDevice comes before buildVersion,
            // and numberDevice comes before activeApps.
            return new DorySystemInfo(
                    sysID,
                    fwVersion,
                    registeredDevice,
                    buildVersion,
                    sysType,
                    numberDevice,
                    activeApps,
                    telegram,
                    wiFiEna,
                    activeTokens,
                    notifications,
                    firebaseReg,
                    timezoneID,
                    timeDaylight
            );
        }
        return null;
    }
}
