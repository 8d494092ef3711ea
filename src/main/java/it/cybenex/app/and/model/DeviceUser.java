package it.cybenex.app.and.model;

import it.app3.android.ut.adapter.AbstractModel;

import java.io.Serializable;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import org.joda.time.DateTime;

/**
 * One user slot as a device reports it (0x07 sub-command 3). Multi-byte fields are little-endian,
 * like the share token's:
 * id at 0-1, type at 2 (1 = admin), action mask at 3, day mask at 4, time mask at 5-10 (48
 * half-hour bits), start at 11-14 (epoch seconds), hours at 15-16, then the name (the phone
 * number the user was registered with), zero-padded.
 */
public class DeviceUser extends AbstractModel implements Serializable {

    protected static final int HEADER_LENGTH = 17;

    protected int id;
    protected String name;
    protected boolean admin;
    protected byte actionsMask;
    protected byte dayMask;
    protected BigInteger timeMask;
    protected DateTime startDate;
    protected int durationHours;

    /**
     * Returns null when the device sent no user record (a null or too short payload).
     */
    public static DeviceUser parseBytes(byte[] data) {
        if (data == null || data.length < HEADER_LENGTH) {
            return null;
        }
        DeviceUser user = new DeviceUser();
        user.id = (data[0] & 0xFF) | (data[1] & 0xFF) << 8;
        user.admin = data[2] == 1;
        user.actionsMask = data[3];
        user.dayMask = data[4];
        byte[] timeMask = new byte[6];
        for (int i = 0; i < 6; i++) {
            // little-endian on the wire, big-endian for BigInteger
            timeMask[5 - i] = data[5 + i];
        }
        user.timeMask = new BigInteger(1, timeMask);
        long epochSeconds = (data[11] & 0xFFL) | (data[12] & 0xFFL) << 8 | (data[13] & 0xFFL) << 16 | (data[14] & 0xFFL) << 24;
        user.startDate = new DateTime(epochSeconds * 1000);
        user.durationHours = (data[15] & 0xFF) | (data[16] & 0xFF) << 8;
        int end = HEADER_LENGTH;
        while (end < data.length && data[end] != 0) {
            end++;
        }
        user.name = new String(data, HEADER_LENGTH, end - HEADER_LENGTH, StandardCharsets.UTF_8);
        return user;
    }

    public byte getActionsMask() {
        return actionsMask;
    }

    public byte getDayMask() {
        return dayMask;
    }

    public int getDurationHours() {
        return durationHours;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public DateTime getStartDate() {
        return startDate;
    }

    public BigInteger getTimeMask() {
        return timeMask;
    }

    public boolean isAdmin() {
        return admin;
    }

    @Override
    public String toString() {
        return "DeviceUser{" + "id=" + id + ", name='" + name + '\'' + ", admin=" + admin + ", actionsMask=" + actionsMask + ", dayMask=" + dayMask + ", timeMask=" + timeMask + ", startDate=" + startDate + ", durationHours=" + durationHours + '}';
    }
}
