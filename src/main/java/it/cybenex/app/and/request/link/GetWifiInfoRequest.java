/*
 * Reads the Wi-Fi state and error with sub-command 0x05 and builds a LinkWifiInfo from the first
 * two reply bytes. The response code is not checked.
 */
package it.cybenex.app.and.request.link;

import it.cybenex.app.and.request.SecureRequest;

public class GetWifiInfoRequest extends SecureRequest<LinkWifiInfo> {
    public static byte opcode = 0x11;
    public GetWifiInfoRequest(){
        byte[] data = new byte[1];
        data[0] = 0x05;
        setCommand(opcode, data);
    }

    @Override
    public LinkWifiInfo parseResponse(byte responseCode, byte[] data) {
        LinkWifiInfo connectionState = new LinkWifiInfo();
        // The reply codes are not the enum keys: 0x02 maps to Connected, whose key is 1.
        if ( data[0] == 0x02){
            connectionState.setWifiState(LinkWifiInfo.WifiState.Connected);
        } else if (data[0] == 0x03) {
            connectionState.setWifiState(LinkWifiInfo.WifiState.Connecting);
        }else if (data[0] == 0x04){
            connectionState.setWifiState(LinkWifiInfo.WifiState.ConnectedNoInternet);
        }else if (data[0] == 0x05){
            connectionState.setWifiState(LinkWifiInfo.WifiState.ConnectedMqttNotConnected);
        } else {
            // Every other state byte, including 0x00 and 0x01, is treated as Disconnected.
            connectionState.setWifiState(LinkWifiInfo.WifiState.Disconnected);
        }
        if ( data[1] == 0x00){
            connectionState.setWifiError(LinkWifiInfo.WifiError.None);
        } else if (data[1] == 0x01){
            connectionState.setWifiError(LinkWifiInfo.WifiError.NoApFound);
        }else if (data[1] == 0x02){
            connectionState.setWifiError(LinkWifiInfo.WifiError.InvalidCredentials);
        }else {
            // Any error code above 0x02 collapses to Generic.
            connectionState.setWifiError(LinkWifiInfo.WifiError.Generic);
        }
        return connectionState;
    }
}
