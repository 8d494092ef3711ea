// Stands for a real Dory door unit (Dory, DoryMini), hardware that can't be had here: the lock it
// opens and closes, its mounting side and options, and its calibration.
package host.ble;

import java.nio.charset.StandardCharsets;

import static host.ble.DeviceCrypto.concat;
import static host.ble.DeviceCrypto.le16;
import static host.ble.DeviceCrypto.le32;

/**
 * Command 0x01: sub 01 opens, sub 00 closes (answer [flag][operations LE16], 7 while the date is
 * not set), sub 0B reads the action. Command 0x10: 04 options, 28 start and 29 end of the
 * calibration; the rest as every device.
 */
public class SimulatedDory extends SimulatedDevice {
    protected boolean open;
    protected int operations;
    protected boolean leftMounted;
    protected boolean smartOpening;
    protected int smartOpeningTime;
    protected boolean autoUnlocking;
    protected int autoUnlockingTime;
    protected boolean autoOpening;
    protected boolean calibrating;
    protected boolean calibrated;
    protected int actionIcon;

    public SimulatedDory(Type type, int serial, String name, Integer pin) {
        super(type, serial, name, pin);
    }

    public boolean isOpen() {
        return call(() -> open);
    }

    public boolean isLeftMounted() {
        return call(() -> leftMounted);
    }

    public boolean isCalibrated() {
        return call(() -> calibrated);
    }

    @Override
    protected boolean configMode() {
        return calibrating;
    }

    @Override
    protected boolean extraFlag() {
        return !calibrated;
    }

    @Override
    protected byte[] command(User u, byte cmd, int sub, byte[] p) {
        if (cmd == 0x01) {
            if (sub == 0x0B) {
                if (p.length < 1 || (p[0] & 0xFF) >= maxActions) {
                    return code(ERROR);
                }
                return code(OK, new byte[]{(byte) actionIcon}, name.getBytes(StandardCharsets.UTF_8));
            }
            if (sub != 0x00 && sub != 0x01) {
                return code(UNKNOWN);
            }
            if (!dateSet()) {
                return code(DATE_NOT_SET);
            }
            if (!allowed(u, 0)) {
                return code(DENIED);
            }
            open = sub == 0x01;
            operations++;
            return code(OK, new byte[]{(byte) sub}, le16(operations));
        }
        if (cmd == 0x10 && (sub == 0x04 || sub == 0x28 || sub == 0x29)) {
            if (!u.isAdmin()) {
                return code(DENIED);
            }
            switch (sub) {
                case 0x04:
                    if (p.length < 6) {
                        return code(ERROR);
                    }
                    leftMounted = p[0] == 1;
                    smartOpening = p[1] == 1;
                    smartOpeningTime = p[2] & 0xFF;
                    autoUnlocking = p[3] == 1;
                    autoUnlockingTime = p[4] & 0xFF;
                    autoOpening = p[5] == 1;
                    return code(OK);
                case 0x28:
                    calibrating = true;
                    return code(OK);
                default:
                    if (!calibrating) {
                        return code(ERROR);
                    }
                    calibrating = false;
                    calibrated = true;
                    return code(OK);
            }
        }
        return super.command(u, cmd, sub, p);
    }

    /** Channel 1 opens, 0 closes. */
    @Override
    protected int operateFromLink(int userId, int channel) {
        User u = users.get(userId);
        if (u == null || channel > 1) {
            return ERROR;
        }
        if (!dateSet()) {
            return DATE_NOT_SET;
        }
        if (!allowed(u, 0)) {
            return DENIED;
        }
        open = channel == 1;
        operations++;
        return OK;
    }

    /** [serial][battery, V][max users][production][version][daylight][options][mounting and options][name]. */
    @Override
    protected byte[] systemInfo() {
        return concat(le32(serial), le16(batteryMv / 1000), le16(maxUsers), le32(productionEpoch),
                new byte[]{(byte) version, bool(daylightSaving), (byte) systemOptions, bool(leftMounted), bool(smartOpening),
                        (byte) smartOpeningTime, bool(autoUnlocking), (byte) autoUnlockingTime, bool(autoOpening)},
                name.getBytes(StandardCharsets.UTF_8));
    }
}
