// Stands for a real Solo, Dory or Link device (hardware that can't be had here): its side of the
// protocol the app speaks over Bluetooth LE, with the state the commands change. It is reached only
// through Android's Bluetooth API (see SimulatedDevices); the app and its device library run as
// they would against the real thing.
package host.ble;

import it.cybenex.controldevicelibrary.sinapsi.ble.BleManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.zip.CRC32;

import static host.ble.DeviceCrypto.concat;
import static host.ble.DeviceCrypto.hash;
import static host.ble.DeviceCrypto.le16;
import static host.ble.DeviceCrypto.le32;
import static host.ble.DeviceCrypto.slice;
import static host.ble.DeviceCrypto.u16;
import static host.ble.DeviceCrypto.u32;

/**
 * One simulated device. Frames: clear {@code [0x90][sub][params]} answered {@code [0x90][code][data]};
 * secure {@code [type][AES-CCM(sub, params)][userId LE16][cc LE32]} answered the same way with
 * {@code [code][data]} inside, the counter rules of the real device (a counter not above the user's
 * last one is answered 0xCC; an unknown user {@code [type][0xCE]}, a frame that does not
 * authenticate {@code [type][0xCD]}, both clear). Everything runs on the device's own thread.
 */
public abstract class SimulatedDevice {

    public enum Type {
        Solo(1, 4, 250), SoloMini(2, 2, 250), SoloEvo(3, 4, 250), SoloLite(4, 1, 2), Dory(11, 1, 250), DoryMini(12, 1, 250), Link(31, 0, 250);

        public final int raw;
        final int actions;
        final int users;

        Type(int raw, int actions, int users) {
            this.raw = raw;
            this.actions = actions;
            this.users = users;
        }

        public boolean isSolo() {
            return raw <= 4;
        }

        public boolean isDory() {
            return raw == 11 || raw == 12;
        }
    }

    /** What the device sends back to the phone while connected. */
    interface Phone {
        void send(byte[] frame);
    }

    static final byte SECURITY = (byte) 0x90;
    static final int OK = 0x00, ERROR = 0x01, DENIED = 0x02, WRONG_PIN = 0x03, EMPTY = 0x04, UPGRADE_USED = 0x05,
            TOKEN_USED = 0x06, DATE_NOT_SET = 0x07, NO_MORE_USERS = 0x08, MAX_ADMINS = 0x09, UNKNOWN = 0x0E,
            WRONG_CC = 0xCC, NEED_PAIRING_BAD_FRAME = 0xCD, NEED_PAIRING_UNKNOWN_USER = 0xCE;
    static final int ROLE_USER = 0, ROLE_ADMIN = 1;
    static final String WEB_ADMIN_NAME = "1CWEBADMIN";

    /** A registered user: keys, counter, role and the access its share token gives. */
    public static class User {
        public final int id;
        public int role;
        byte[] ltk;
        byte[] sessionId;
        byte[] sessionKey;
        long lastCC;
        public String name = "";
        public int actionMask = 0xFF;
        public int dayMask = 0x7F;
        public byte[] timeMask = {-1, -1, -1, -1, -1, -1};
        public long startSec;
        public int durationHours;
        public int tzOffset = 2000;
        int tokenId = -1;

        User(int id, int role) {
            this.id = id;
            this.role = role;
        }

        public boolean isAdmin() {
            return role == ROLE_ADMIN;
        }
    }

    /** Keys agreed on this connection and not yet given to a user. */
    private static class Pending {
        byte[] ltk;
        byte[] sessionId;
        byte[] sessionKey;
    }

    public final Type type;
    public final int serial;
    public final String address;
    protected String name;
    protected int masterPin;
    protected boolean pinSet;
    /** Device clock minus the host clock, in seconds; null while the date is not set. */
    protected Long clockOffset;
    protected boolean daylightSaving;
    protected int version = 12;
    protected int productionEpoch = 1700000000;
    protected int batteryMv = 3000;
    protected int systemOptions;
    protected int maxActions;
    protected int maxUsers;
    protected int maxAdmins = 10;
    protected volatile int rssi = -60;
    protected volatile boolean inRange = true;
    protected int changeCounter;
    protected final TreeMap<Integer, User> users = new TreeMap<>();
    protected int nextUserId = 1;
    protected final Set<Integer> usedTokens = new HashSet<>();
    protected final Set<String> usedUpgrades = new HashSet<>();

    final ScheduledExecutorService worker;
    private volatile Phone phone;
    private Pending pending;
    private byte[] challenge;
    private int challengeUser = -1;
    protected User connectedUser;
    private long otaLength = -1;
    private long otaCrc;
    private final ByteArrayOutputStream ota = new ByteArrayOutputStream();

    protected SimulatedDevice(Type type, int serial, String name, Integer pin) {
        this.type = type;
        this.serial = serial;
        this.name = name;
        this.address = String.format("D9:73:%02X:%02X:%02X:%02X", (serial >> 24) & 0xFF, (serial >> 16) & 0xFF, (serial >> 8) & 0xFF, serial & 0xFF);
        this.maxActions = type.actions;
        this.maxUsers = type.users;
        if (pin != null) {
            masterPin = pin;
            pinSet = true;
        }
        worker = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "device-" + serial);
            t.setDaemon(true);
            return t;
        });
    }

    // ---------------------------------------------------------------- host side (runs, tests)

    /** Runs on the device's thread and waits for the result. */
    public <T> T call(Callable<T> job) {
        try {
            Future<T> f = worker.submit(job);
            return f.get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean isConnected() {
        return phone != null;
    }

    public String getName() {
        return call(() -> name);
    }

    public int getMasterPin() {
        return call(() -> pinSet ? masterPin : -1);
    }

    /** Sets the device clock (epoch seconds, UTC), as a date set on the device would. */
    public void setDate(long epochSeconds) {
        call(() -> clockOffset = epochSeconds - System.currentTimeMillis() / 1000);
    }

    /** The clock stops, as after a power cut: no date until one is set again. */
    public void stopClock() {
        call(() -> clockOffset = null);
    }

    /** The device forgets every user it held, as after its memory is reset. */
    public void forgetUsers() {
        call(() -> {
            users.clear();
            return null;
        });
    }

    /** Another phone pairs as administrator: its user id on the device; its key signs the share tokens it makes. */
    public int addAdmin(byte[] ltk) {
        return call(() -> {
            User u = newUser(ROLE_ADMIN);
            u.ltk = ltk;
            return u.id;
        });
    }

    public Long getDate() {
        return call(() -> clockOffset == null ? null : now());
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    /** Out of range, the device neither advertises nor accepts a connection. */
    public void setInRange(boolean inRange) {
        this.inRange = inRange;
    }

    public List<User> getUsers() {
        return call(() -> new ArrayList<>(users.values()));
    }

    /** The advertisement's manufacturer data, read by the library's BleManager. */
    byte[] advertData() {
        int flags = (pinSet ? 0 : 1) | (clockOffset == null ? 2 : 0) | (configMode() ? 4 : 0) | (extraFlag() ? 8 : 0);
        return concat(new byte[]{(byte) BleManager.CATEGORY, (byte) type.raw}, le32(serial), new byte[]{(byte) flags, (byte) version});
    }

    /** A command a paired Link relays for its user on this device; returns the response code. */
    protected int operateFromLink(int userId, int channel) {
        return UNKNOWN;
    }

    /** Third advertised flag (config mode: a copy in progress, a Link being set up). */
    protected boolean configMode() {
        return false;
    }

    /** Fourth advertised flag. */
    protected boolean extraFlag() {
        return false;
    }

    // ---------------------------------------------------------------- radio side (device thread)

    void onConnected(Phone phone) {
        this.phone = phone;
        pending = null;
        challenge = null;
        connectedUser = null;
    }

    void onDisconnected() {
        phone = null;
        pending = null;
        challenge = null;
        connectedUser = null;
        otaLength = -1;
    }

    /** A whole frame written by the phone. */
    void onFrame(byte[] frame) {
        byte[] answer;
        try {
            answer = handleFrame(frame);
        } catch (RuntimeException e) {
            e.printStackTrace();
            answer = new byte[]{frame[0], (byte) NEED_PAIRING_BAD_FRAME};
        }
        Phone p = phone;
        if (answer != null && p != null) {
            p.send(answer);
        }
    }

    /** Raw bytes written to the bulk (firmware) characteristic. */
    void onBulk(byte[] data) {
        if (otaLength >= 0) {
            ota.write(data, 0, data.length);
        }
    }

    /** Sends plain {@code [event...]} as a secure type 0x50 frame to the user on the link. */
    protected void indicate(byte[] plain) {
        Phone p = phone;
        if (p != null && connectedUser != null) {
            p.send(seal(connectedUser, (byte) 0x50, plain));
        }
    }

    byte[] handleFrame(byte[] f) {
        if (f.length == 0) {
            return null;
        }
        if (f[0] == SECURITY) {
            byte[] p = f.length > 2 ? slice(f, 2, f.length - 2) : new byte[0];
            return concat(new byte[]{SECURITY}, f.length > 1 ? security(f[1] & 0xFF, p) : code(UNKNOWN));
        }
        if (f.length < 1 + 6 + 6) {
            return new byte[]{f[0], (byte) NEED_PAIRING_BAD_FRAME};
        }
        int userId = u16(f, f.length - 6);
        long cc = u32(f, f.length - 4);
        User u = users.get(userId);
        if (u == null || u.sessionKey == null) {
            return new byte[]{f[0], (byte) NEED_PAIRING_UNKNOWN_USER};
        }
        byte[] plain = DeviceCrypto.ccmDecrypt(u.sessionKey, nonce(u, cc), aad(u, cc, f[0]), slice(f, 1, f.length - 7));
        if (plain == null) {
            return new byte[]{f[0], (byte) NEED_PAIRING_BAD_FRAME};
        }
        if (cc <= u.lastCC) {
            return seal(u, f[0], code(WRONG_CC));
        }
        u.lastCC = cc;
        connectedUser = u;
        byte[] answer = plain.length == 0 ? code(UNKNOWN) : command(u, f[0], plain[0] & 0xFF, slice(plain, 1, plain.length - 1));
        return seal(u, f[0], answer);
    }

    private static byte[] nonce(User u, long cc) {
        return concat(slice(u.sessionId, 0, 8), le32(cc));
    }

    private static byte[] aad(User u, long cc, byte type) {
        return concat(le16(u.id), le32(cc), new byte[]{type});
    }

    /** A secure frame to u with the next counter. */
    byte[] seal(User u, byte type, byte[] plain) {
        long cc = ++u.lastCC;
        byte[] c = DeviceCrypto.ccmEncrypt(u.sessionKey, nonce(u, cc), aad(u, cc, type), plain);
        return concat(new byte[]{type}, c, le16(u.id), le32(cc));
    }

    static byte[] code(int code, byte[]... data) {
        return concat(new byte[]{(byte) code}, concat(data));
    }

    // ---------------------------------------------------------------- 0x90: handshake and users

    private byte[] security(int sub, byte[] p) {
        try {
            switch (sub) {
                case 0x01: {
                    if (p.length < 64) {
                        return code(ERROR);
                    }
                    KeyPair pair = DeviceCrypto.newKeyPair();
                    pending = new Pending();
                    pending.ltk = hash(16, DeviceCrypto.sharedSecret(pair, p, 0));
                    return code(OK, DeviceCrypto.rawPublicKey(pair));
                }
                case 0x02: {
                    if (pending == null || p.length < 8) {
                        return code(ERROR);
                    }
                    byte[] randomB = DeviceCrypto.random(8);
                    pending.sessionId = hash(8, slice(p, 0, 8), randomB);
                    pending.sessionKey = hash(16, pending.ltk, pending.sessionId);
                    return code(OK, randomB);
                }
                case 0x03:
                    challenge = DeviceCrypto.random(8);
                    challengeUser = -1;
                    return code(OK, challenge);
                case 0x04:
                    return p.length == 32 ? addUserWithPin(p) : userFromOwnSession(p);
                case 0x05:
                    return addUserWithToken(p);
                case 0x06: {
                    if (p.length < 34 || !pinProofOk(slice(p, 0, 32))) {
                        return code(WRONG_PIN);
                    }
                    User u = users.get(u16(p, 32));
                    if (u == null) {
                        return code(ERROR);
                    }
                    u.role = ROLE_ADMIN;
                    return code(OK, le16(u.role));
                }
                default:
                    return code(UNKNOWN);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return code(ERROR);
        }
    }

    /** proof = SHA-256(challenge[0..8] | PIN LE32), the PIN being 0 while none is set. */
    private boolean pinProofOk(byte[] proof) {
        byte[] r = challenge;
        challenge = null;
        return r != null && Arrays.equals(proof, hash(32, r, le32(pinSet ? masterPin : 0)));
    }

    private byte[] addUserWithPin(byte[] proof) {
        if (pending == null || pending.sessionKey == null) {
            return code(ERROR);
        }
        if (!pinProofOk(proof)) {
            return code(WRONG_PIN);
        }
        if (users.size() >= maxUsers) {
            return code(NO_MORE_USERS);
        }
        User u = newUser(ROLE_ADMIN);
        bindPending(u);
        return code(OK, le16(u.id));
    }

    private byte[] addUserWithToken(byte[] encrypted) {
        if (pending == null || pending.sessionKey == null) {
            return code(ERROR);
        }
        byte[] token = openToken(pending.sessionKey, encrypted);
        if (token == null || !shareTokenOk(token)) {
            return code(ERROR);
        }
        int tokenId = u16(token, 1);
        if (usedTokens.contains(tokenId)) {
            return code(TOKEN_USED);
        }
        boolean admin = token[24] == 1;
        if (users.size() >= maxUsers) {
            return code(NO_MORE_USERS);
        }
        if (admin && admins() >= maxAdmins) {
            return code(MAX_ADMINS);
        }
        User u = newUser(ROLE_USER);
        applyToken(u, token);
        bindPending(u);
        return code(OK, le16(u.id));
    }

    /** A share token sent by a user already paired, under its stored session key. */
    private byte[] userFromOwnSession(byte[] encrypted) {
        for (User u : users.values()) {
            if (u.sessionKey == null) {
                continue;
            }
            byte[] token = openToken(u.sessionKey, encrypted);
            if (token == null) {
                continue;
            }
            if (!shareTokenOk(token)) {
                return code(ERROR);
            }
            int tokenId = u16(token, 1);
            if (usedTokens.contains(tokenId) && u.tokenId != tokenId) {
                return code(TOKEN_USED);
            }
            applyToken(u, token);
            u.lastCC = 0;
            connectedUser = u;
            return code(OK, le16(u.id));
        }
        return code(NEED_PAIRING_UNKNOWN_USER);
    }

    private User newUser(int role) {
        User u = new User(nextUserId++, role);
        users.put(u.id, u);
        changeCounter++;
        return u;
    }

    private void bindPending(User u) {
        u.ltk = pending.ltk;
        u.sessionId = pending.sessionId;
        u.sessionKey = pending.sessionKey;
        u.lastCC = 0;
        pending = null;
        connectedUser = u;
    }

    private int admins() {
        int n = 0;
        for (User u : users.values()) {
            if (u.isAdmin()) {
                n++;
            }
        }
        return n;
    }

    /** The app's encryptToken: AES-CCM under key, nonce 0 (12 bytes), AAD 0 (7 bytes). */
    static byte[] openToken(byte[] key, byte[] encrypted) {
        return DeviceCrypto.ccmDecrypt(key, new byte[12], new byte[7], encrypted);
    }

    /** 33 bytes for this serial whose MAC was made with the LTK of one of the device's admins. */
    private boolean shareTokenOk(byte[] t) {
        if (t.length != 33 || u32(t, 3) != (serial & 0xFFFFFFFFL)) {
            return false;
        }
        byte[] data = slice(t, 0, 27);
        byte[] mac = slice(t, 27, 6);
        User creator = users.get(u16(t, 25));
        List<User> candidates = new ArrayList<>();
        if (creator != null) {
            candidates.add(creator);
        }
        candidates.addAll(users.values());
        for (User a : candidates) {
            if (a.isAdmin() && a.ltk != null) {
                byte[] key = hash(16, a.ltk, new byte[]{1});
                byte[] c = DeviceCrypto.ccmEncrypt(key, new byte[12], data, data);
                if (Arrays.equals(mac, slice(c, c.length - 6, 6))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Role and access from a share token (user token: masks, zone, slot, validity). */
    private void applyToken(User u, byte[] t) {
        u.tokenId = u16(t, 1);
        usedTokens.add(u.tokenId);
        if (t[24] == 1) {
            u.role = ROLE_ADMIN;
            u.actionMask = 0xFF;
            u.dayMask = 0x7F;
            u.timeMask = new byte[]{-1, -1, -1, -1, -1, -1};
            u.startSec = 0;
            u.durationHours = 0;
            return;
        }
        u.role = ROLE_USER;
        u.actionMask = t[7] & 0xFF;
        u.dayMask = t[8] & 0xFF;
        u.tzOffset = u16(t, 9);
        u.timeMask = slice(t, 11, 6);
        u.startSec = u32(t, 18);
        u.durationHours = u16(t, 22);
    }

    // ---------------------------------------------------------------- secure commands

    /** One secure command; returns {@code [code][data]}. Subclasses add theirs and call this. */
    protected byte[] command(User u, byte cmd, int sub, byte[] p) {
        switch (cmd) {
            case 0x07:
                return usersCommand(u, sub, p);
            case 0x10:
                return settingsCommand(u, sub, p);
            case 0x11:
                if (sub == 0x01) {
                    return clockOffset == null ? code(DATE_NOT_SET, le32(0)) : code(OK, le32(now()));
                }
                return code(UNKNOWN);
            case 0x14:
                return sub == 0xFF ? code(OK, systemInfo()) : code(UNKNOWN);
            default:
                return code(UNKNOWN);
        }
    }

    /** The 0x14 block of this kind of device, after the response code. */
    protected abstract byte[] systemInfo();

    private byte[] usersCommand(User u, int sub, byte[] p) {
        List<User> list = new ArrayList<>(users.values());
        switch (sub) {
            case 0x02:
                if (!u.isAdmin()) {
                    return code(DENIED);
                }
                return code(OK, le16(list.size()), le16(maxUsers), le16(list.indexOf(u)), le16(u.id));
            case 0x03: {
                int index = p.length >= 2 ? u16(p, 0) : -1;
                if (!u.isAdmin()) {
                    return code(DENIED);
                }
                if (index < 0 || index >= list.size()) {
                    return code(ERROR);
                }
                User x = list.get(index);
                return code(OK, le16(x.id), new byte[]{(byte) x.role, (byte) x.actionMask, (byte) x.dayMask}, x.timeMask,
                        le32(x.startSec), le16(x.durationHours), x.name.getBytes(StandardCharsets.UTF_8));
            }
            case 0x04: {
                if (p.length < 2) {
                    return code(ERROR);
                }
                User x = users.get(u16(p, 0));
                if (x == null) {
                    return code(ERROR);
                }
                if (!u.isAdmin() && x != u) {
                    return code(DENIED);
                }
                x.name = new String(p, 2, p.length - 2, StandardCharsets.UTF_8);
                return code(OK);
            }
            case 0x05: {
                byte[] token = openToken(u.sessionKey, p);
                if (token == null || !shareTokenOk(token)) {
                    return code(ERROR);
                }
                return usedTokens.contains(u16(token, 1)) ? code(TOKEN_USED) : code(OK, le16(u16(token, 1)));
            }
            case 0x06:
                if (p.length < 2 || !users.containsKey(u16(p, 0))) {
                    return code(ERROR);
                }
                // a user goes at once; an administrator only with the PIN (0x0A after this challenge)
                if (u.isAdmin() && !users.get(u16(p, 0)).isAdmin()) {
                    users.remove(u16(p, 0));
                    changeCounter++;
                    return code(OK);
                }
                challenge = DeviceCrypto.random(8);
                challengeUser = u16(p, 0);
                return code(OK, challenge);
            case 0x07: {
                byte[] token = openToken(u.sessionKey, p);
                if (token == null || !shareTokenOk(token)) {
                    return code(ERROR);
                }
                int tokenId = u16(token, 1);
                usedTokens.add(tokenId);
                users.values().removeIf(x -> x.tokenId == tokenId && x != u);
                changeCounter++;
                return code(OK);
            }
            case 0x0A: {
                int target = challengeUser;
                if (p.length < 34 || u16(p, 32) != target || !pinProofOk(slice(p, 0, 32))) {
                    return code(WRONG_PIN);
                }
                if (users.remove(target) == null) {
                    return code(ERROR);
                }
                changeCounter++;
                return code(OK);
            }
            case 0x0B:
                return upgrade(u, p);
            case 0x0C: {
                if (!u.isAdmin()) {
                    return code(DENIED);
                }
                User web = null;
                for (User x : list) {
                    if (WEB_ADMIN_NAME.equals(x.name)) {
                        web = x;
                    }
                }
                if (web == null) {
                    if (users.size() >= maxUsers) {
                        return code(NO_MORE_USERS);
                    }
                    web = newUser(ROLE_ADMIN);
                    web.ltk = DeviceCrypto.random(16);
                }
                return code(OK, le16(web.id), web.ltk);
            }
            default:
                return code(UNKNOWN);
        }
    }

    /**
     * An upgrade token (15 bytes + 6-byte MAC) under the user's session key: [type][rand LE16]
     * [serial LE32][what LE16][seconds LE32][user LE16]; what 1 raises the actions, 3 the users.
     * MAC = last 6 bytes of AES-CCM(SHA-256(LTK | 0^16)[0..16], serial | seconds | 0^4, data, data).
     */
    private byte[] upgrade(User u, byte[] p) {
        byte[] t = openToken(u.sessionKey, p);
        if (t == null || t.length != 21 || u32(t, 3) != (serial & 0xFFFFFFFFL)) {
            return code(ERROR);
        }
        byte[] data = slice(t, 0, 15);
        byte[] key = hash(16, u.ltk, new byte[16]);
        byte[] c = DeviceCrypto.ccmEncrypt(key, concat(slice(t, 3, 4), slice(t, 9, 4), new byte[4]), data, data);
        if (!Arrays.equals(slice(t, 15, 6), slice(c, c.length - 6, 6))) {
            return code(ERROR);
        }
        String id = u16(t, 1) + ":" + u32(t, 9);
        if (!usedUpgrades.add(id)) {
            return code(UPGRADE_USED);
        }
        int what = u16(t, 7);
        if (what == 1) {
            maxActions = Math.max(maxActions, Type.Solo.actions);
        } else if (what == 3) {
            maxUsers = Math.max(maxUsers, Type.Solo.users);
        } else {
            return code(ERROR);
        }
        changeCounter++;
        return code(OK);
    }

    private byte[] settingsCommand(User u, int sub, byte[] p) {
        if (sub != 0x01 && !u.isAdmin()) {
            return code(DENIED);
        }
        switch (sub) {
            case 0x01:
                if (p.length < 4) {
                    return code(ERROR);
                }
                clockOffset = u32(p, 0) - System.currentTimeMillis() / 1000;
                return code(OK);
            case 0x02:
                name = new String(p, StandardCharsets.UTF_8);
                changeCounter++;
                return code(OK);
            case 0x03:
                if (p.length < 1) {
                    return code(ERROR);
                }
                daylightSaving = p[0] == 1;
                return code(OK);
            case 0x0A:
                if (p.length < 8 || u32(p, 0) != (pinSet ? masterPin & 0xFFFFFFFFL : 0)) {
                    return code(ERROR);
                }
                masterPin = (int) u32(p, 4);
                pinSet = true;
                return code(OK);
            case 0x15:
                if (p.length < 9) {
                    return code(ERROR);
                }
                otaLength = u32(p, 0);
                otaCrc = u32(p, 4);
                ota.reset();
                return code(OK);
            case 0x17: {
                CRC32 crc = new CRC32();
                crc.update(ota.toByteArray());
                boolean ok = otaLength >= 0 && ota.size() == otaLength && crc.getValue() == otaCrc;
                otaLength = -1;
                if (!ok) {
                    return code(ERROR);
                }
                version++;
                return code(OK);
            }
            default:
                return code(UNKNOWN);
        }
    }

    // ---------------------------------------------------------------- clock and access

    protected long now() {
        return System.currentTimeMillis() / 1000 + clockOffset;
    }

    protected boolean dateSet() {
        return clockOffset != null;
    }

    /**
     * Whether u may use action: admins always; users inside their share's days, half-hour slots and
     * period, which needs the date set.
     */
    protected boolean allowed(User u, int action) {
        if (u.isAdmin()) {
            return true;
        }
        if (!dateSet() || action < 0 || action > 7 || (u.actionMask & (1 << action)) == 0) {
            return false;
        }
        long t = now();
        if (u.durationHours > 0 && (t < u.startSec || t >= u.startSec + u.durationHours * 3600L)) {
            return false;
        }
        long local = t + Math.round((u.tzOffset / 100.0 - 20.0) * 3600);
        int dayOfWeek = (int) Math.floorMod(Math.floorDiv(local, 86400L) + 3, 7L);
        int slot = (int) (Math.floorMod(local, 86400L) / 1800);
        boolean anyTime = true;
        for (byte b : u.timeMask) {
            anyTime &= b == 0;
        }
        return (u.dayMask == 0 || (u.dayMask & (1 << dayOfWeek)) != 0)
                && (anyTime || (u.timeMask[slot / 8] & (1 << (slot % 8))) != 0);
    }

    protected static byte bool(boolean b) {
        return (byte) (b ? 1 : 0);
    }
}
