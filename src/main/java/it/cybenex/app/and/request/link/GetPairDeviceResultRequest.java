/*
 * Polls the pairing state with sub-command 0x04 and maps the reply's status byte, plus a detail
 * byte for failures, to a PairDeviceResult. The response code is not consulted.
 */
package it.cybenex.app.and.request.link;

import it.cybenex.app.and.request.SecureRequest;

public class GetPairDeviceResultRequest extends SecureRequest<GetPairDeviceResultRequest.PairDeviceResult> {
    public static byte opcode = 0x15;

    public enum PairDeviceResult {
        NotPairingDevice,
        Running,
        PairCompleted,
        InvalidData,
        NoMoreUsers,
        WrongResponse,
        DecryptError,
        PinError,
        ConnectionError,
        Error
    }

    public GetPairDeviceResultRequest() {
        byte[] data = new byte[1];
        data[0] = 0x04;
        setCommand(opcode, data);
    }

    @Override
    public PairDeviceResult parseResponse(byte responseCode, byte[] data) {
        // Status codes: 0x0b means not pairing, 0x0c completed, 0x0d failed with a detail code in
        // byte 1, and 0x0f still running.
        if (data[0] == 0x0b) {
            return PairDeviceResult.NotPairingDevice;
        }
        if (data[0] == 0x0c) {
            return PairDeviceResult.PairCompleted;
        }
        if (data[0] == 0x0d) {
            if (data[1] == 0x01) {
                return PairDeviceResult.InvalidData;
            }
            // Detail codes 0x02 and 0x03 both map to NoMoreUsers.
            if ((data[1] == 0x02) || (data[1] == 0x03)) {
                return PairDeviceResult.NoMoreUsers;
            }
            if (data[1] == 0x04) {
                return PairDeviceResult.WrongResponse;
            }
            if (data[1] == 0x05) {
                return PairDeviceResult.DecryptError;
            }
            if (data[1] == 0x06) {
                return PairDeviceResult.PinError;
            }
            if (data[1] == 0x07) {
                return PairDeviceResult.ConnectionError;
            }
        } else if (data[0] == 0x0f) {
            return PairDeviceResult.Running;
        }
        // Reached for any unknown status byte and for a 0x0d status whose detail byte matches no
        // case, for example 0x08.
        return PairDeviceResult.Error;
    }
}
