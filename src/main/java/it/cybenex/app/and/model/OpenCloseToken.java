/*
 * Models an open or close token for a device, identified by its own id, the device serial and an
 * admin id, and carrying action, day and time masks plus a start time and a duration in hours.
 * fromByteArray decodes a received token from fixed little-endian offsets. toByteArray hands the
 * fields, the phone's current time zone offset and the device's stored ltk to SecurityHelper to
 * build outgoing bytes. The six-byte time mask is kept little-endian, and timeMaskToBigInteger and
 * timeMaskToBytes convert between that layout and a BigInteger.
 */
package it.cybenex.app.and.model;

import com.google.gson.annotations.Expose;

import common.android.util.log.Logger;

import it.app3.android.ut.adapter.AbstractModel;
import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.helper.SecurityHelper;
import it.cybenex.controldevicelibrary.sinapsi.util.ByteUtils;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

import org.joda.time.DateTime;

public class OpenCloseToken extends AbstractModel implements Serializable {
    public OpenCloseToken () {
    }

    /**
     * Reads the raw token at fixed offsets, so the array must hold at least 27 bytes; multi-byte
     * numbers are little-endian, and bytes 0, 9, 10 and 17 are not read. Any nonzero byte at 24
     * means Close, not only 0x01.
     */
    public static OpenCloseToken fromByteArray ( byte[] token ) {
        OpenCloseTokenType tokenType = token[24] != 0 ? OpenCloseTokenType.Close : OpenCloseTokenType.Open;
        byte actionMask = token[7];
        byte dayMask = token[8];
        //HEX timeMask
        byte[] timeMask = new byte[6];

        timeMask[0] = token[11];
        timeMask[1] = token[12];
        timeMask[2] = token[13];
        timeMask[3] = token[14];
        timeMask[4] = token[15];
        timeMask[5] = token[16];
        // Each byte is masked with 0xFF so its sign does not spread, e.g. 0x10,0x00,0x00,0x00
        // gives 16. The sum is computed as an int, so a top byte of 0x80 or more gives a negative
        // count; the serial below is read the same way.
        long time = ( token[18] & 0xFF ) | ( ( token[19] & 0xFF ) << 8 ) | ( ( token[20] & 0xFF ) << 16 ) | ( ( token[21] & 0xFF ) << 24 );
        // time is already a long, so converting seconds to milliseconds here does not overflow.
        DateTime startDate = new DateTime ( time * 1000 );
        int durationHours = ( token[22] & 0xFF ) | ( ( token[23] & 0xFF ) << 8 );
        int id = ( token[1] & 0xFF ) | ( ( token[2] & 0xFF ) << 8 );
        int idAdmin = ( token[25] & 0xFF ) | ( ( token[26] & 0xFF ) << 8 );
        int serial = ( token[3] & 0xFF ) | ( ( token[4] & 0xFF ) << 8 ) | ( ( token[5] & 0xFF ) << 16 ) | ( ( token[6] & 0xFF ) << 24 );
        OpenCloseToken openCloseToken = new OpenCloseToken ( tokenType, id, serial, actionMask, dayMask, timeMask, startDate, durationHours, idAdmin );
        return openCloseToken;
    }

    /**
     * Returns a random id in 0..65535 built from two random bytes, low byte first.
     */
    public static int generateId () {
        byte[] bytes = new byte[2];
        Random random = new Random ();
        random.nextBytes ( bytes );
        // The high byte is not masked before shifting, so a negative byte sign-extends and the
        // final & 0xFFFF clears that; e.g. bytes 0x34 and 0xF2 give 0xFFFFF234, then 0xF234, which
        // is 62004.
        int id = ( ( bytes[0] & 0xFF ) | ( bytes[1] << 8 ) ) & 0xFFFF;
        return ( id );
    }

    /**
     * Reverses the array in place and returns at once on null, flipping little-endian bytes to
     * big-endian or back.
     */
    protected static void reverseArray ( byte[] value ) {
        if ( value == null ) {
            return;
        }
        for ( int left = 0, right = value.length - 1; right > left; left++, right-- ) {
            // swap the values at the left and right indices
            byte temp = value[left];
            value[left] = value[right];
            value[right] = temp;
        }
    }

    /**
     * Reverses the caller's array in place, so the argument is changed. The little-endian mask
     * becomes a big-endian hex string read as an unsigned value; e.g. {0x01,0,0,0,0,0} gives 1.
     */
    public static BigInteger timeMaskToBigInteger ( byte[] input ) {
        reverseArray ( input );
        String output = ByteUtils.toHexString ( input );
        BigInteger bigint = new BigInteger ( output, 16 );
        return bigint;
    }

    /**
     * Inverse of timeMaskToBigInteger: toByteArray gives big-endian two's complement, which is
     * reversed to little-endian and copied into six zero-padded bytes, so 1 gives {1,0,0,0,0,0}. A
     * leading zero sign byte, added when the top bit of a six-byte value is set, lands at index 6
     * after reversal and is dropped. Any higher bytes of a larger value are dropped the same way.
     */
    public static byte[] timeMaskToBytes ( BigInteger input ) {
        byte[] output = input.toByteArray ();
        reverseArray ( output );
        byte[] ret = new byte[6];
        System.arraycopy ( output, 0, ret, 0, output.length < 6 ? output.length : 6 );
        return ( ret );
    }

    /**
     * Tokens match on id, serial and idAdmin only; type, masks, dates and idShare are ignored.
     */
    @Override
    public boolean equals ( Object o ) {
        return o instanceof OpenCloseToken && ( ( OpenCloseToken ) o ).getId () == this.getId () &&
                ( ( OpenCloseToken ) o ).getSerial () == this.getSerial () &&
                ( ( OpenCloseToken ) o ).getIdAdmin () == this.getIdAdmin ();
    }

    public byte getActionMask () {
        return actionMask;
    }

    public byte getDayMask () {
        return dayMask;
    }

    public int getDurationHours () {
        return durationHours;
    }

    public int getId () {
        return id;
    }

    public int getIdAdmin () {
        return idAdmin;
    }

    public long getIdShare () {
        return idShare;
    }

    public int getSerial () {
        return serial;
    }

    public DateTime getStartDate () {
        return startDate;
    }

    public byte[] getTimeMask () {
        return timeMask;
    }

    /**
     * Works on a copy because timeMaskToBigInteger reverses its argument in place; passing the
     * field directly would flip the stored mask on every call. timeMask must be non-null.
     */
    public BigInteger getTimeMaskBigInteger () {
        byte[] currentTimeMask = this.timeMask;
        byte[] cByte = new byte[currentTimeMask.length];
        System.arraycopy ( currentTimeMask, 0, cByte, 0, currentTimeMask.length );
        return timeMaskToBigInteger ( cByte );
    }

    public OpenCloseTokenType getTokenType () {
        return tokenType;
    }

    public void setActionMask ( byte actionMask ) {
        this.actionMask = actionMask;
    }

    public void setDayMask ( byte dayMask ) {
        this.dayMask = dayMask;
    }

    public void setDurationHours ( int durationHours ) {
        this.durationHours = durationHours;
    }

    public void setId ( int id ) {
        this.id = id;
    }

    public void setIdAdmin ( int idAdmin ) {
        this.idAdmin = idAdmin;
    }

    public void setIdShare ( long idShare ) {
        this.idShare = idShare;
    }

    public void setSerial ( int serial ) {
        this.serial = serial;
    }

    public void setStartDate ( DateTime startDate ) {
        this.startDate = startDate;
    }

    public void setTimeMask ( byte[] timeMask ) {
        this.timeMask = timeMask;
    }

    /**
     * Replaces the stored array with a new six-byte little-endian form of the value.
     */
    public void setTimeMaskBigInteger ( BigInteger timeMask ) {

        this.timeMask = timeMaskToBytes ( timeMask );
    }

    public void setTokenType ( OpenCloseTokenType tokenType ) {
        this.tokenType = tokenType;
    }

    /**
     * A constant keeps hash codes equal for equal tokens but puts every token in the same hash
     * bucket.
     */
    @Override
    public int hashCode () {
        return 0;
    }

    /**
     * Requires DeviceStore to hold a device with this serial and with security data, since its ltk
     * is fetched and passed on without checks.
     */
    public byte[] toByteArray () {
        ControlDevice device = DeviceStore.get ().getBySerial ( serial );
        Date now = new Date ();
        // The offset in milliseconds is taken at the current instant, so it includes any daylight
        // saving in effect now.
        int tz = TimeZone.getDefault ().getOffset ( now.getTime () );
        double tzd = tz;
        tzd /= 1000.0;
        tzd = tzd / 3600.0;
        Logger.debug ( "TOKEN", "timezone: " + tzd );

        // Shifts the hours up by 20, scales them by 100 and truncates to int; e.g. UTC+2 gives
        // 2200, UTC-5 gives 1500 and UTC+5:30 gives 2550.
        tzd += 20;
        tzd = tzd * 100.0;
        int timezoneOff = ( int ) tzd;
        Logger.debug ( "TOKEN", "timezoneOff: " + timezoneOff );

        boolean open = this.tokenType == OpenCloseTokenType.Open;
        // open is true only for Open, so any other tokenType, null included, is passed as
        // open=false.
        return SecurityHelper.getInstance ()
                .buildTokenData ( open, device.getSecurityData ().getLtk (), this.id, this.serial, this.actionMask, this.dayMask, timezoneOff, this.timeMask, new DateTime ( this.startDate ), this.durationHours, this.idAdmin );
    }

    @Override
    public String toString () {
        return "OpenCloseToken{" +
                "tokenType=" + tokenType +
                ", id=" + id +
                ", serial=" + serial +
                ", actionMask=" + actionMask +
                ", dayMask=" + dayMask +
                ", timeMask=" + Arrays.toString ( timeMask ) +
                ", startDate=" + startDate +
                ", durationHours=" + durationHours +
                ", idAdmin=" + idAdmin +
                ", idShare=" + idShare +
                '}';
    }

    /**
     * Takes idAdmin before serial, unlike the longer constructor, which takes serial early and
     * idAdmin last; masks, dates and duration stay unset here.
     */
    public OpenCloseToken ( OpenCloseTokenType tokenType, int id, int idAdmin, int serial ) {
        this.tokenType = tokenType;
        this.id = id;
        this.idAdmin = idAdmin;
        this.serial = serial;
    }

    public OpenCloseToken ( OpenCloseTokenType tokenType, int id, int serial, byte actionMask, byte dayMask, byte[] timeMask, DateTime startDate, int durationHours, int idAdmin ) {
        this.tokenType = tokenType;
        this.id = id;
        this.serial = serial;
        this.actionMask = actionMask;
        this.dayMask = dayMask;
        this.timeMask = timeMask;
        this.startDate = startDate;
        this.durationHours = durationHours;
        this.idAdmin = idAdmin;
    }

    /**
     * Not read from or written to token bytes and not part of equality.
     */
    @Expose
    protected long idShare;
    @Expose
    protected OpenCloseTokenType tokenType;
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
    protected DateTime startDate;
    @Expose
    protected int durationHours;
    @Expose
    protected int idAdmin;

    public static enum OpenCloseTokenType {
        Open ( 0x00 ),
        Close ( 0x01 );
        private final int key;

        private OpenCloseTokenType ( int key ) {
            this.key = key;
        }

        /**
         * Does a linear search over both constants; any key other than 0 or 1 gives null.
         */
        public static OpenCloseTokenType fromKey ( int value ) {
            for ( OpenCloseTokenType v : values () ) {
                if ( v.getKey () == value ) {
                    return v;
                }
            }
            return null;
        }

        public int getKey () {
            return key;
        }
    }
}
