package it.cybenex.app.and.helper;

import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.model.DeviceDory;
import it.cybenex.app.and.model.DeviceSolo;
import it.cybenex.app.and.model.DeviceType;
import it.cybenex.app.and.model.link.DeviceLink;

/**
 * Builds the device model for a device seen while scanning.
 */
public class DeviceFactory {

    /**
     * Solo types give a DeviceSolo, Dory types a DeviceDory and the Link a DeviceLink, each with
     * the advertised address, serial and name; the advertised counter goes to the Solo and Dory
     * models, the third flag (no Wi-Fi set up yet) to the Link. Any other raw type gives null.
     * rssi is not kept.
     */
    public static ControlDevice createDevice(int rawType, String address, int rssi, String name, int serial,
                                             boolean needPin, boolean needDate, boolean flag, int counter) {
        DeviceType type = DeviceType.fromRaw(rawType);
        // fromRaw falls back to Solo for unknown values, which must not make a Solo
        if (type.getType() != rawType) {
            return null;
        }
        switch (type) {
            case Solo:
            case SoloMini:
            case SoloEvo:
            case SoloLite:
            case SoloDistance:
            case SoloVinci:
                return new DeviceSolo(type, address, serial, needPin, needDate, counter, name);
            case Dory:
            case DoryMini:
                return new DeviceDory(type, address, serial, needPin, needDate, counter, name);
            case Link:
                DeviceLink link = new DeviceLink(type, serial);
                link.setAddress(address);
                link.setName(name);
                link.setNeedWifi(flag);
                return link;
            default:
                return null;
        }
    }
}
