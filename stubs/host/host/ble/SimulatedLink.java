// Stands for a real Link Wi-Fi bridge, hardware that can't be had here: its Wi-Fi settings and
// connection, and the Solo and Dory devices it pairs with (other simulated devices in range).
package host.ble;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static host.ble.DeviceCrypto.concat;
import static host.ble.DeviceCrypto.le16;
import static host.ble.DeviceCrypto.le32;
import static host.ble.DeviceCrypto.u32;

/**
 * Command 0x11: 01 start (answered with the date, as every device), 02 Wi-Fi name, 03 Wi-Fi
 * password, 04 stop, 05 Wi-Fi state, 06 the network it is on (4 when none), 0A firmware value,
 * 0B mode, 0C web-admin code, 14 Wi-Fi reset, 28 relay board, 2A relay name, 2B option. Command
 * 0x15 (devices paired with the Link): 01 look for a serial, 02 its result, 03 pair it, 04 the
 * pairing result, 05 count, 06 one of them, 07 unpair, 08 operate one, 09 refresh their info.
 */
public class SimulatedLink extends SimulatedDevice {
    static final long WIFI_CONNECT_MS = 1000;
    static final long SEARCH_MS = 1000;
    static final long PAIRING_MS = 1000;
    static final int MAX_PAIRED = 8;

    private static class AccessPoint {
        final String password;
        final boolean internet;

        AccessPoint(String password, boolean internet) {
            this.password = password;
            this.internet = internet;
        }
    }

    /** A device the Link is paired with, and the user it holds on it. */
    public static class Paired {
        public final int serial;
        public final int type;
        final int userId;

        Paired(int serial, int type, int userId) {
            this.serial = serial;
            this.type = type;
            this.userId = userId;
        }
    }

    private final Map<String, AccessPoint> accessPoints = new HashMap<>();
    protected String wifiName;
    protected String wifiPassword;
    private long wifiSetAt;
    protected boolean started;
    protected boolean relayBoard;
    protected String relayName = "";
    protected int option;
    protected String webAdminCode = "";
    protected boolean modeSet;
    protected final List<Paired> paired = new ArrayList<>();
    private int searchSerial = -1;
    private long searchAt;
    private int pairResult = -1;
    private long pairReadyAt;
    private long updateReadyAt = -1;

    public SimulatedLink(Type type, int serial, String name, Integer pin) {
        super(type, serial, name, pin);
    }

    /** A Wi-Fi network the Link can reach. */
    public void addAccessPoint(String ssid, String password, boolean internet) {
        call(() -> accessPoints.put(ssid, new AccessPoint(password, internet)));
    }

    /** The Link already set up on a reachable network (as after the app's Wi-Fi set-up). */
    public void joinWifi(String ssid, String password) {
        call(() -> {
            accessPoints.put(ssid, new AccessPoint(password, true));
            wifiName = ssid;
            wifiPassword = password;
            wifiSetAt = 0;
            return null;
        });
    }

    public List<Paired> getPaired() {
        return call(() -> new ArrayList<>(paired));
    }

    @Override
    protected boolean configMode() {
        return wifiName == null; // no Wi-Fi set up yet: the app's first setup asks for one
    }

    @Override
    protected boolean extraFlag() {
        return wifiState() == 2;
    }

    /** 2 connected, 3 connecting, 4 no internet, 0 disconnected. */
    private int wifiState() {
        if (wifiName == null) {
            return 0;
        }
        if (System.currentTimeMillis() - wifiSetAt < WIFI_CONNECT_MS) {
            return 3;
        }
        AccessPoint ap = accessPoints.get(wifiName);
        if (ap == null || !ap.password.equals(wifiPassword)) {
            return 0;
        }
        return ap.internet ? 2 : 4;
    }

    private int wifiError() {
        if (wifiName == null || wifiState() != 0) {
            return 0;
        }
        return accessPoints.containsKey(wifiName) ? 2 : 1;
    }

    @Override
    protected byte[] command(User u, byte cmd, int sub, byte[] p) {
        if (cmd == 0x11 && sub != 0x01) {
            return linkCommand(u, sub, p);
        }
        if (cmd == 0x15) {
            return pairedCommand(u, sub, p);
        }
        if (cmd == 0x11 && u.isAdmin()) {
            started = true;
        }
        return super.command(u, cmd, sub, p);
    }

    private byte[] linkCommand(User u, int sub, byte[] p) {
        String text = new String(p, StandardCharsets.UTF_8);
        switch (sub) {
            case 0x05:
                return code(OK, new byte[]{(byte) wifiState(), (byte) wifiError()});
            case 0x06:
                return wifiState() == 2 || wifiState() == 4 ? code(OK, wifiName.getBytes(StandardCharsets.UTF_8), new byte[1]) : code(EMPTY);
            case 0x0A:
                return code(OK, new byte[]{(byte) version});
            default:
                break;
        }
        if (!u.isAdmin()) {
            return code(DENIED);
        }
        switch (sub) {
            case 0x02:
                wifiName = text;
                wifiSetAt = System.currentTimeMillis();
                return code(OK);
            case 0x03:
                wifiPassword = text;
                wifiSetAt = System.currentTimeMillis();
                return code(OK);
            case 0x04:
                started = false;
                return code(OK);
            case 0x0B:
                modeSet = true;
                return code(OK);
            case 0x0C:
                webAdminCode = text;
                return code(OK);
            case 0x14:
                wifiName = null;
                wifiPassword = null;
                return code(OK);
            case 0x28:
                relayBoard = p.length > 0 && p[0] == 1;
                return code(OK);
            case 0x2A:
                relayName = text;
                return code(OK);
            case 0x2B:
                if (p.length < 1) {
                    return code(ERROR);
                }
                option = p[0] & 0xFF;
                return code(OK);
            default:
                return code(UNKNOWN);
        }
    }

    private byte[] pairedCommand(User u, int sub, byte[] p) {
        if (sub == 0x05) {
            return code(OK, new byte[]{(byte) paired.size()});
        }
        if (sub == 0x06) {
            int index = p.length > 0 ? p[0] & 0xFF : -1;
            if (index < 0 || index >= paired.size()) {
                return code(ERROR);
            }
            return code(OK, le32(paired.get(index).serial), new byte[]{(byte) paired.get(index).type});
        }
        if (!u.isAdmin()) {
            return code(DENIED);
        }
        long now = System.currentTimeMillis();
        switch (sub) {
            case 0x01:
                if (p.length < 4) {
                    return code(ERROR);
                }
                searchSerial = (int) u32(p, 0);
                searchAt = now;
                return code(OK);
            case 0x02: {
                if (searchSerial == -1) {
                    return code(OK, new byte[]{0x07});
                }
                if (now - searchAt < SEARCH_MS) {
                    return code(OK, new byte[]{0x09});
                }
                SimulatedDevice target = SimulatedDevices.find(searchSerial);
                searchSerial = -1;
                if (target == null || target == this || target.isConnected()) {
                    return code(OK, new byte[]{0x0A});
                }
                byte[] address = new byte[6];
                String[] parts = target.address.split(":");
                for (int i = 0; i < 6; i++) {
                    address[i] = (byte) Integer.parseInt(parts[i], 16);
                }
                return code(OK, new byte[]{0x08}, le32(target.serial), new byte[]{0, (byte) (target.rssi + 100), 0, (byte) target.type.raw}, address);
            }
            case 0x03: {
                if (p.length < 16) {
                    return code(ERROR);
                }
                if (paired.size() >= MAX_PAIRED) {
                    return code(ERROR, new byte[]{0x20});
                }
                pairResult = pair((int) u32(p, 0), (int) u32(p, 4));
                pairReadyAt = now + PAIRING_MS;
                return code(OK);
            }
            case 0x04: {
                if (pairResult == -1) {
                    return code(OK, new byte[]{0x0B});
                }
                if (now < pairReadyAt) {
                    return code(OK, new byte[]{0x0F});
                }
                int result = pairResult;
                pairResult = -1;
                return result == 0 ? code(OK, new byte[]{0x0C}) : code(OK, new byte[]{0x0D, (byte) result});
            }
            case 0x07: {
                if (p.length < 4) {
                    return code(ERROR);
                }
                int target = (int) u32(p, 0);
                for (Paired x : paired) {
                    if (x.serial == target) {
                        paired.remove(x);
                        SimulatedDevice d = SimulatedDevices.find(target);
                        if (d != null) {
                            d.call(() -> d.users.remove(x.userId));
                        }
                        return code(OK);
                    }
                }
                return code(ERROR);
            }
            case 0x08: {
                if (p.length < 5) {
                    return code(ERROR);
                }
                return code(operate((int) u32(p, 0), p[4] & 0xFF));
            }
            case 0x09:
                if (paired.isEmpty()) {
                    return code(OK, new byte[]{0x10});
                }
                if (updateReadyAt < 0) {
                    updateReadyAt = now + PAIRING_MS;
                    return code(OK, new byte[]{0x12});
                }
                if (now < updateReadyAt) {
                    return code(OK, new byte[]{0x12});
                }
                updateReadyAt = -1;
                return code(OK, new byte[]{0x11});
            default:
                return code(UNKNOWN);
        }
    }

    /** The Link operates a channel of a device it is paired with: the device's answer code. */
    private int operate(int target, int channel) {
        SimulatedDevice d = SimulatedDevices.find(target);
        for (Paired x : paired) {
            if (x.serial == target && d != null) {
                return d.call(() -> d.operateFromLink(x.userId, channel));
            }
        }
        return ERROR;
    }

    /** A command the cloud hands the Link over its internet connection (see CloudServer.Links). */
    public int relay(int target, int channel) {
        return call(() -> operate(target, channel));
    }

    /** Its administrator adds the device of that serial to the Link with the device's PIN, as the app's add-device step does. */
    public int pairDevice(int targetSerial) {
        int pin = Math.max(0, SimulatedDevices.find(targetSerial).getMasterPin());
        return call(() -> pair(targetSerial, pin));
    }

    /** The Link registers itself on the target with its PIN: 0 done, else the failure code. */
    private int pair(int targetSerial, int pin) {
        SimulatedDevice d = SimulatedDevices.find(targetSerial);
        if (d == null || d == this || d.isConnected()) {
            return 7;
        }
        return d.call(() -> {
            if ((d.pinSet ? d.masterPin : 0) != pin) {
                return 6;
            }
            if (d.users.size() >= d.maxUsers) {
                return 2;
            }
            User linkUser = new User(d.nextUserId++, ROLE_ADMIN);
            linkUser.ltk = DeviceCrypto.random(16);
            linkUser.name = "LINK " + serial;
            d.users.put(linkUser.id, linkUser);
            paired.removeIf(x -> x.serial == targetSerial);
            paired.add(new Paired(targetSerial, d.type.raw, linkUser.id));
            return 0;
        });
    }

    /** [serial][max users][production][version][options][name]. */
    @Override
    protected byte[] systemInfo() {
        return concat(le32(serial), le16(maxUsers), le32(productionEpoch), new byte[]{(byte) version, (byte) systemOptions},
                name.getBytes(StandardCharsets.UTF_8));
    }
}
