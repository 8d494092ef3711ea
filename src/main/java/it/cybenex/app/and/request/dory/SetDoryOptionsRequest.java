/*
 * Packs six notification and device options after sub-command 0x04 into one seven-byte command
 * under opcode 0x10; success means response code zero.
 */
package it.cybenex.app.and.request.dory;

import it.cybenex.app.and.request.SecureRequest;

public class SetDoryOptionsRequest extends SecureRequest<Boolean> {
    public static byte opcode = 0x10;

    public SetDoryOptionsRequest(boolean devNotification,
                                 boolean featureNotification,
                                 int systemNotification,
                                 boolean enableDoorbell,
                                 int softTouchSens,
                                 boolean enableDayLight) {
        byte[] data = new byte[7];
        data[0] = 0x04;
        data[1] = (byte) (devNotification ? 0x01 : 0x00);
        data[2] = (byte) (featureNotification ? 0x01 : 0x00);
        // The two int options keep only their low byte, so systemNotification 257 is sent as 1;
        // booleans become 0x01 or 0x00.
        data[3] = (byte) (0x00ff & systemNotification);
        data[4] = (byte) (enableDoorbell ? 0x01 : 0x00);
        data[5] = (byte) (0x00ff & softTouchSens);
        data[6] = (byte) (enableDayLight ? 0x01 : 0x00);

        setCommand(opcode, data);
    }

    @Override
    public Boolean parseResponse(byte responseCode, byte[] data) {
        return (responseCode == 0);
    }
}
