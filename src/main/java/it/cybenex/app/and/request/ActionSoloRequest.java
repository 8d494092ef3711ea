/*
 * Requests one action entry by icon key and decodes the reply into an ActionSolo. The result
 * combines the fields read from the response with the name and position given to the constructor.
 * Those two values are stored before setCommand, so they are in place when parseResponse builds
 * the result. A non-zero response code yields null.
 */
package it.cybenex.app.and.request;

import it.cybenex.app.and.model.ActionSolo;

public class ActionSoloRequest extends SecureRequest<ActionSolo> {
    public static byte commandCode = 0x01;

    protected int actionType;
    protected String name;
    protected int position;

    public ActionSoloRequest(String buttonName, int buttonPosition, int iconKey) {
        this.name = buttonName;
        this.position = buttonPosition;

        // Two-byte payload of the fixed byte 11 and only the low eight bits of iconKey, so 257 is
        // sent as 1.
        byte[] payload = new byte[2];
        payload[0] = 11;
        payload[1] = (byte) (iconKey);
        setCommand(commandCode, payload);
    }

    @Override
    public ActionSolo parseResponse(byte responseCode, byte[] responsePayload) {
        ActionSolo action = null;
        if (responseCode == 0) {
            boolean enabled = responsePayload[0] == 1;

            byte bank = (byte) (responsePayload[1] & 0xff);
            byte button = (byte) (responsePayload[2] & 0xff);

            boolean linked = (responsePayload[3] & 0xff) == 1;

            // Little-endian 32-bit value from bytes 4 to 7; for example 0x01, 0x02, 0x00, 0x00
            // gives 0x0201 = 513.
            int stateId = (((int) responsePayload[4]) & 0xff) | ((((int) responsePayload[5]) & 0xff) << 8) |
            ((((int) responsePayload[6]) & 0xff) << 16) | ((((int) responsePayload[7]) & 0xff) << 24);

            boolean groupLinked = (responsePayload[8] & 0xff) == 1;

            int groupId = (responsePayload[9] & 0xff) | ((responsePayload[10] & 0xff) << 8);

            int buttonName = responsePayload[11] & 0xff;


            // Everything after byte 11 is the custom name, decoded with the platform default
            // charset; a payload shorter than 12 bytes makes this length negative and the array
            // creation throws.
            byte[] bytes = new byte[responsePayload.length - 12];
            System.arraycopy(responsePayload, 12, bytes, 0, bytes.length);

            String buttonCustomName = new String(bytes);


            action = new ActionSolo(this.actionType, this.name, this.position, buttonCustomName, buttonName, bank, button,
                    linked, stateId, groupLinked, groupId, enabled);
        }

        return action;
    }
}
