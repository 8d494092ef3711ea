/*
 * Builds a two-byte command that asks one unit for a door action. It turns a success reply into an
 * ActionDory that combines the constructor's token, door and unit with the action code and message
 * text from the reply. Any non-zero response code yields null.
 */
package it.cybenex.app.and.request.dory;

import it.cybenex.app.and.model.ActionDory;
import it.cybenex.app.and.request.SecureRequest;

public class ActionDoryRequest extends SecureRequest<ActionDory> {
    public static byte opcode = 0x01;

    protected String token;
    protected int unitAddress;
    protected int doorId;

    public ActionDoryRequest(String token, int doorId, int unitAddress) {
        this.token = token;
        this.doorId = doorId;
        this.unitAddress = unitAddress;

        byte[] data = new byte[2];
        data[0] = 0x0b;
        // Only the low eight bits of unitAddress are sent, so 0x1234 goes out as 0x34, while the
        // full int is kept for the result.
        data[1] = (byte) (0x00FF & unitAddress);
        setCommand(opcode, data);
    }

    @Override
    public ActionDory parseResponse(byte responseCode, byte[] data) {
        if (responseCode == 0) {
            // The first byte is the action, masked to 0..255; the remaining bytes become the
            // message, decoded with the platform default charset.
            int action = (data[0] & 0x00ff);
            byte[] doryMessageBytes = new byte[data.length - 1];
            System.arraycopy(data, 1, doryMessageBytes, 0, doryMessageBytes.length);
            String doryMessage = new String(doryMessageBytes);
            return new ActionDory(unitAddress, token, doorId, doryMessage, action);
        }
        return null;
    }
}
