/*
 * Polls a device-info update with sub-command 0x09 and maps the status byte to an
 * UpdateDeviceResult.
 */
package it.cybenex.app.and.request.link;

import it.cybenex.app.and.request.SecureRequest;

public class GetUpdateDeviceInfoResultRequest extends SecureRequest<GetUpdateDeviceInfoResultRequest.UpdateDeviceResult> {
    public static byte opcode = 0x15;

    public enum UpdateDeviceResult {
        NotUpdatingDevice,
        Running,
        UpdateCompleted,
        Error
    }

    public GetUpdateDeviceInfoResultRequest() {
        final byte[] data = new byte[1];
        data[0] = 0x09;
        setCommand(opcode, data);
    }

    @Override
    public UpdateDeviceResult parseResponse(byte responseCode, byte[] data) {
        // The status byte is read only after a zero response code. A failed request, status 0x13
        // and any unknown status all return Error and cannot be told apart.
        if (responseCode == 0) {
            if (data[0] == 0x10) {
                return UpdateDeviceResult.NotUpdatingDevice;
            }
            if (data[0] == 0x11) {
                return UpdateDeviceResult.UpdateCompleted;
            }
            if (data[0] == 0x13) {
                return UpdateDeviceResult.Error;
            }
            if (data[0] == 0x12) {
                return UpdateDeviceResult.Running;
            }
        }
        return UpdateDeviceResult.Error;
    }
}
