/*
 * Models a device access token and converts it between three forms: the raw byte layout read by
 * fromByteArray, Gson JSON with ShareType written as its integer key, and the bytes built by
 * toByteArray through SecurityHelper, using the device key looked up by serial. fromCloudShare
 * pairs a parsed token with the owning Share's record id. The six-byte time mask is stored low
 * byte first, and the BigInteger helpers reverse the byte order to convert it to and from a
 * number. Equality uses only id, serial and idAdmin.
 */
package it.cybenex.app.and.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.Expose;

import common.android.util.log.Logger;

import it.app3.android.ut.adapter.AbstractModel;
import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.helper.SecurityHelper;
import it.cybenex.controldevicelibrary.sinapsi.util.ByteUtils;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

import org.joda.time.DateTime;

public class ShareToken extends AbstractModel implements Serializable
{
    /**
     * The numeric keys are what the JSON adapters write and read; fromKey returns null for any key
     * other than 0 or 1.
     */
    public enum ShareType
    {
        User(0),
        Admin(1);

        private final int key;

        ShareType(int key)
        {
            this.key = key;
        }

        public static ShareType fromKey(int key)
        {
            for (ShareType shareType : ShareType.values())
            {
                if (shareType.getKey() == key)
                {
                    return shareType;
                }
            }
            return null;
        }

        public int getKey()
        {
            return key;
        }
    }

    @Expose
    protected ShareType shareType;

    @Expose
    protected int id;

    @Expose
    protected int serial;

    @Expose
    protected byte actionMask;

    @Expose
    protected byte dayMask;

    @Expose
    protected byte[] timeMask;

    @Expose
    protected int usersMax;

    @Expose
    protected DateTime startDate;

    @Expose
    protected int durationHours;

    @Expose
    protected int idAdmin;

    /**
     * Cloud record id of the owning Share. It is not part of the raw bytes and is set only by
     * fromCloudShare or setIdShare.
     */
    @Expose
    protected long idShare;

    public ShareToken()
    {
    }

    public ShareToken(ShareType shareType, int id, int idAdmin, int serial)
    {
        this.shareType = shareType;
        this.id = id;
        this.idAdmin = idAdmin;
        this.serial = serial;
    }

    public ShareToken(ShareType shareType, int id, int serial, byte actionMask, byte dayMask, byte[] timeMask, int usersMax, DateTime startDate, int durationHours, int idAdmin)
    {
        this.shareType = shareType;
        this.id = id;
        this.serial = serial;
        this.actionMask = actionMask;
        this.dayMask = dayMask;
        this.timeMask = timeMask;
        this.usersMax = usersMax;
        this.startDate = startDate;
        this.durationHours = durationHours;
        this.idAdmin = idAdmin;
    }

    /**
     * Reads a raw token at fixed offsets. Byte 24 picks the type (0 is User, anything else Admin).
     * Bytes 1-2 hold the id and bytes 25-26 hold idAdmin, both as little-endian 16-bit values.
     * Bytes 3-6 hold the serial, bytes 7 and 8 the action and day masks, bytes 11-16 the time mask
     * and byte 17 usersMax. Bytes 18-21 hold the start in epoch seconds and bytes 22-23 the
     * duration in hours. Bytes 0, 9 and 10 are not read, and an array shorter than 27 bytes throws
     * ArrayIndexOutOfBoundsException.
     */
    public static ShareToken fromByteArray(byte[] shareTokenRaw)
    {
        ShareType shareType = shareTokenRaw[24] == 0 ? ShareType.User : ShareType.Admin;
        byte actionMask = shareTokenRaw[7];
        byte dayMask = shareTokenRaw[8];
        byte[] timeMask = new byte[]{shareTokenRaw[11], shareTokenRaw[12], shareTokenRaw[13], shareTokenRaw[14], shareTokenRaw[15], shareTokenRaw[16]};
        int usersMax = shareTokenRaw[17];

        long epochValue = (shareTokenRaw[18] & 0xFF) | (shareTokenRaw[19] & 0xFF) << 8 | (shareTokenRaw[20] & 0xFF) << 16 | (shareTokenRaw[21] & 0xFF) << 24;
        DateTime startDate = new DateTime(epochValue * 1000);
        // Example: bytes 22-23 of 0x30, 0x00 give 48 hours.
        int durationHours = (shareTokenRaw[22] & 0xFF) | (shareTokenRaw[23] & 0xFF) << 8;
        int id = (shareTokenRaw[1] & 0xFF) | (shareTokenRaw[2] & 0xFF) << 8;
        int idAdmin = (shareTokenRaw[25] & 0xFF) | (shareTokenRaw[26] & 0xFF) << 8;
        int serial = (shareTokenRaw[3] & 0xFF) | (shareTokenRaw[4] & 0xFF) << 8 | (shareTokenRaw[5] & 0xFF) << 16 | (shareTokenRaw[6] & 0xFF) << 24;
        return new ShareToken(shareType, id, serial, actionMask, dayMask, timeMask, usersMax, startDate, durationHours, idAdmin);
    }

    /**
     * Returns null instead of throwing when parsing fails. This covers a null or short raw array
     * and a Share whose id is null, which fails when unboxed into setIdShare.
     */
    public static ShareToken fromCloudShare(Share cloudShare)
    {
        try
        {
            ShareToken shareToken = fromByteArray(cloudShare.getShareTokenRaw());
            shareToken.setIdShare(cloudShare.getId());
            return shareToken;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a 16-bit value from two random bytes, low byte first: bytes 0x34, 0x12 give 0x1234,
     * which is 4660. The result always lies in 0..65535.
     */
    public static int generateId()
    {
        byte[] bytes = new byte[2];
        Random rand = new Random();
        rand.nextBytes(bytes);
        return ((bytes[0] & 0xFF) | (bytes[1] & 0xFF) << 8) & 0xFFFF;
    }

    /**
     * Reverses the array in place by swapping from both ends toward the middle; null and arrays of
     * length 0 or 1 are left unchanged.
     */
    protected static void reverseArray(byte[] array)
    {
        if (array == null)
            return;
        int i = 0;
        int j = array.length - 1;
        while (j > i)
        {
            byte tmp = array[j];
            array[j] = array[i];
            array[i] = tmp;
            j--;
            i++;
        }

    }

    /**
     * Reverses the caller's array in place before parsing it with radix 16, so the first stored
     * byte ends up least significant. Callers that still need the array must pass a copy, as
     * getTimeMaskBigInteger does. Example: {0x01, 0, 0, 0, 0, 0} becomes 1.
     */
    public static BigInteger timeMaskToBigInteger(byte[] timeMask)
    {
        reverseArray(timeMask);
        return new BigInteger(ByteUtils.toHexString(timeMask), 16);
    }

    /**
     * Inverse of timeMaskToBigInteger. BigInteger.toByteArray is big-endian and may add a leading
     * sign byte, so after reversing, only the six lowest-order bytes are copied, and shorter
     * values are zero-padded at the high end. Example: 2^47 gives the seven bytes 00 80 00 00 00
     * 00 00, reversed to 00 00 00 00 00 80 00; the copy keeps bit 47 at index 5 and drops the sign
     * byte.
     */
    public static byte[] timeMaskToBytes(BigInteger valore)
    {
        byte[] dst = new byte[6];
        byte[] tmp = valore.toByteArray();
        reverseArray(tmp);
        int count = tmp.length < 6 ? tmp.length : 6;
        System.arraycopy(tmp, 0, dst, 0, count);
        return dst;
    }

    @Override
    public boolean equals(Object other)
    {
        if (other instanceof ShareToken)
        {
            ShareToken otherST = (ShareToken) other;
            return otherST.getId() == getId() && otherST.getSerial() == getSerial() && otherST.getIdAdmin() == getIdAdmin();
        }
        return false;
    }

    public byte getActionMask()
    {
        return actionMask;
    }

    public byte getDayMask()
    {
        return dayMask;
    }

    public int getDurationHours()
    {
        return durationHours;
    }

    public int getId()
    {
        return id;
    }

    public int getIdAdmin()
    {
        return idAdmin;
    }

    public long getIdShare()
    {
        return idShare;
    }

    public int getSerial()
    {
        return serial;
    }

    public ShareType getShareType()
    {
        return shareType;
    }

    public DateTime getStartDate()
    {
        return startDate;
    }

    public byte[] getTimeMask()
    {
        return timeMask;
    }

    public BigInteger getTimeMaskBigInteger()
    {
        byte[] tmpTimeMask = new byte[timeMask.length];
        System.arraycopy(timeMask, 0, tmpTimeMask, 0, timeMask.length);
        return timeMaskToBigInteger(tmpTimeMask);
    }

    public int getUsersMax()
    {
        return usersMax;
    }

    /**
     * A constant value keeps hashCode consistent with equals, which compares only id, serial and
     * idAdmin.
     */
    @Override
    public int hashCode()
    {
        return 0;
    }

    public void setActionMask(byte actionMask)
    {
        this.actionMask = actionMask;
    }

    public void setDayMask(byte dayMask)
    {
        this.dayMask = dayMask;
    }

    public void setDurationHours(int durationHours)
    {
        this.durationHours = durationHours;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public void setIdAdmin(int idAdmin)
    {
        this.idAdmin = idAdmin;
    }

    public void setIdShare(long idShare)
    {
        this.idShare = idShare;
    }

    public void setSerial(int serial)
    {
        this.serial = serial;
    }

    public void setShareType(ShareType shareType)
    {
        this.shareType = shareType;
    }

    public void setStartDate(DateTime startDate)
    {
        this.startDate = startDate;
    }

    public void setTimeMask(byte[] timeMask)
    {
        this.timeMask = timeMask;
    }

    public void setTimeMaskBigInteger(BigInteger bigValue)
    {
        this.timeMask = timeMaskToBytes(bigValue);
    }

    public void setUsersMax(int usersMax)
    {
        this.usersMax = usersMax;
    }

    /**
     * User tokens are built from every restriction field plus the local time zone. Any other type,
     * including a null shareType, becomes a fixed token that carries only id, serial, idAdmin and
     * usersMax. Both kinds are keyed with the ltk of the device that DeviceStore finds by serial.
     */
    public byte[] toByteArray()
    {
        ControlDevice device = DeviceStore.get().getBySerial(serial);

        // Offset from UTC in hours, fractional for half-hour zones
        double timeZoneHours = TimeZone.getDefault().getOffset(new Date().getTime()) / 1000.0 / 3600.0;
        Logger.debug("TOKEN", "timezone: " + timeZoneHours);

        // Shifts the offset by 20 hours and scales by 100, giving a non-negative integer in
        // hundredths of an hour: UTC+1 gives 2100, UTC-5 gives 1500 and UTC+5:30 gives 2550.
        int timezoneOff = (int) ((timeZoneHours + 20.0) * 100.0);
        Logger.debug("TOKEN", "timezoneOff: " + timezoneOff);

        if (shareType == ShareType.User)
            return SecurityHelper.getInstance().buildTokenWithC(device.getSecurityData().getLtk(),
                    id, serial,
                    actionMask, dayMask, timezoneOff, timeMask, (byte) usersMax,
                    new DateTime(startDate), durationHours, idAdmin);
        else
            return SecurityHelper.getInstance().buildFixedToken(device.getSecurityData().getLtk(), id, serial, idAdmin, (byte) usersMax);
    }

    @Override
    public String toString()
    {
        return "ShareToken{" +
                "shareType=" + shareType +
                ", id=" + id +
                ", serial=" + serial +
                ", actionMask=" + actionMask +
                ", dayMask=" + dayMask +
                ", timeMask=" + Arrays.toString(timeMask) +
                ", usersMax=" + usersMax +
                ", startDate=" + startDate +
                ", durationHours=" + durationHours +
                ", idAdmin=" + idAdmin +
                '}';
    }

    /**
     * Writes the ShareType as its numeric key, for example Admin as 1.
     */
    public static class ShareTypeSerializer implements JsonSerializer<ShareType>
    {
        @Override
        public JsonElement serialize(ShareType src, Type typeOfSrc, JsonSerializationContext context)
        {
            return new JsonPrimitive(src.getKey());
        }
    }

    /**
     * Reads a numeric key back through fromKey, so an unknown number yields a null ShareType
     * rather than an error.
     */
    public static class ShareTypeDeserializer implements JsonDeserializer<ShareType>
    {
        @Override
        public ShareType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
        {
            return ShareType.fromKey(json.getAsInt());
        }
    }
}
