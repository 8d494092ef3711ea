/*
 * Base for requests whose frames are encrypted with the current device's security data. The one
 * exception is command 0x90 (GetSecurityKeyRequest.commandCode), whose frames go out and come back
 * as plain bytes. Subclass constructors call setCommand, which records the command and payload,
 * builds the frame and passes it to sendPacket. parsePacket later decrypts the reply and checks
 * that it answers the same command. It then hands the response code and the remaining bytes to the
 * subclass's parseResponse. Both the sending and the parsing path read DeviceManager's current
 * device and save it back to DeviceStore.
 */
package it.cybenex.app.and.request;

import it.cybenex.controldevicelibrary.sinapsi.Request;
import it.cybenex.controldevicelibrary.sinapsi.Packet;
import common.android.util.log.Logger;
import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.helper.SecurityHelper;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.controldevicelibrary.sinapsi.RequestManager;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;

public abstract class SecureRequest<T> extends Request<T> {
    protected static final String TAG = "f";

    /**
     * Kept so parsePacket can match the reply's command and rebuild the frame for a retry.
     */
    protected byte command;
    protected byte[] payload;

    @Override
    public T parsePacket(byte[] packet) throws ParseResponseException {
        try {
            Packet responsePacket = null;

            // packets of the security key command travel unencrypted
            if (packet[0] != GetSecurityKeyRequest.commandCode) {

                // A two-byte packet whose second byte is 0xCE or 0xCD is treated as a pairing
                // demand rather than an encrypted reply.
                if (packet.length != 2 || (packet[1] != (byte) 0xCE && packet[1] != (byte) 0xCD)) {
                    try {
                        // A current device must be set, since its security data is used for
                        // decryption.
                        ControlDevice currentDevice = DeviceManager.getInstance().getCurrentDevice();

                        byte[] plain = SecurityHelper.getInstance().decryptMessage(packet, currentDevice.getSecurityData());

                        responsePacket = Packet.parse(plain);
                        DeviceStore.get().addOrUpdate(null, currentDevice);

                        Logger.debug(TAG, "packet plain: "+responsePacket.toString());
                    } catch (Exception e) {
                        e.printStackTrace();

                        if (e instanceof SecurityHelper.WrongCCException) {

                        }

                        // Any failure in decrypting, parsing or storing ends here as a
                        // ParseResponseException.
                        throw new ParseResponseException();
                    }
                }
                else {
                    Logger.error(TAG, "error need pairing");
                    throw new NeedPairingException();
                }
            }
            else {
                responsePacket = Packet.parse(packet);
            }


            // Rejects a reply that answers a different command.
            if (responsePacket.command != this.command) {
                throw new ParseResponseException();
            }

            responseCode = responsePacket.getPayload()[0];

            // For code 0xCC, the frame is rebuilt with setCommand, this request is queued again
            // with RequestManager, and the caller gets null.
            if (responseCode == (byte) 0xCC) {
                Logger.warn(TAG, "wrong CC sent!");
                setCommand(this.command, this.payload);
                RequestManager.getInstance().addRequest(this);
                // retry
                return null;
            }

            // The first payload byte is the code and the rest goes to parseResponse. A four-byte
            // payload gives the subclass three bytes; a one-byte payload gives it null.
            int payloadLength = responsePacket.getPayload().length - 1;

            if (payloadLength > 0) {
                byte[] responsePayload = new byte[payloadLength];
                System.arraycopy(responsePacket.getPayload(), 1, responsePayload, 0, payloadLength);

                return parseResponse(responseCode, responsePayload);
            } else {
                return parseResponse(responseCode, null);
            }

        } catch (Exception e) {
            // Only NeedPairingException and TokenAlreadyUsedException keep their type, as new
            // instances. Everything else becomes a plain ParseResponseException, including
            // ResponseCodeException from a subclass or an index error on a short payload.
            e.printStackTrace();

            if (e instanceof NeedPairingException) {
                throw new NeedPairingException();
            } else if (e instanceof TokenAlreadyUsedException) {
                throw new TokenAlreadyUsedException();
            } else {
                throw new ParseResponseException();
            }
        }
    }

    @Override
    public void setCommand(byte commandCode, byte[] params) {
        this.command = commandCode;
        this.payload = params;

        // Encrypted path: buildSecureFrame wraps the command and params with the current device's
        // security data, so a current device must be set.
        if (commandCode != GetSecurityKeyRequest.commandCode) {
            ControlDevice currentDevice = DeviceManager.getInstance().getCurrentDevice();

            byte[] p = SecurityHelper.getInstance().buildSecureFrame(commandCode, params, currentDevice.getSecurityData());

            sendPacket(p);
            DeviceStore.get().addOrUpdate(null, currentDevice);
        }
        else {
            // Plain path: the frame is the command byte followed by the params, or the command
            // byte alone when params is null.
            byte[] p;
            if (params != null) {
                p = new byte[1 + params.length];
                p[0] = commandCode;
                System.arraycopy(params, 0, p, 1, params.length);
            }
            else {
                p = new byte[1];
                p[0] = commandCode;
            }

            sendPacket(p);
        }
    }
}
