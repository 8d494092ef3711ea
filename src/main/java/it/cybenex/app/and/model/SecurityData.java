/*
 * Holds one user's security material for a device: long-term and session keys, a key pair, user id
 * and type, a counter and a share token. The user type is stored as an int that getUserType and
 * setUserType(UserType) map to and from the UserType enum, while setUserType(int) stores a raw
 * value. Two Gson adapters convert UserType to and from its integer key once registered on a
 * GsonBuilder. Equality rests on deviceSerial alone.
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

import java.io.Serializable;
import java.lang.reflect.Type;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;

public class SecurityData implements Serializable {
    /**
     * These match the keys of UserType.User and UserType.Admin, so the int field and the enum must
     * stay in step.
     */
    protected static final int USER_TYPE_USER = 0x00;
    protected static final int USER_TYPE_ADMIN = 0x01;
    @Expose
    protected byte[] ltk;
    @Expose
    protected byte[] sessionID;
    @Expose
    protected byte[] sessionKey;
    @Expose
    protected PrivateKey privateKey;
    @Expose
    protected PublicKey publicKey;
    @Expose
    protected int userID;
    @Expose
    protected int deviceSerial;
    @Expose
    protected long lastCC;
    @Expose
    protected int userType;
    @Expose
    protected ShareToken userToken;

    public SecurityData () {

    }

    /**
     * Two records for the same device are equal whatever their keys or user, so a set holds at
     * most one per serial.
     */
    @Override
    public boolean equals ( Object o ) {
        return o instanceof SecurityData && ( ( SecurityData ) o ).getDeviceSerial () == this.getDeviceSerial ();
    }

    public int getDeviceSerial () {
        return deviceSerial;
    }

    public long getLastCC () {
        return lastCC;
    }

    public byte[] getLtk () {
        return ltk;
    }

    public PrivateKey getPrivateKey () {
        return privateKey;
    }

    public PublicKey getPublicKey () {
        return publicKey;
    }

    public byte[] getSessionID () {
        return sessionID;
    }

    public byte[] getSessionKey () {
        return sessionKey;
    }

    public int getUserID () {
        return userID;
    }

    public ShareToken getUserToken () {
        return userToken;
    }

    /**
     * Only 1 maps to Admin; 0 and any other stored value, such as 5 passed to setUserType(int),
     * read back as User.
     */
    public UserType getUserType () {
        if ( userType == USER_TYPE_ADMIN ) {
            return UserType.Admin;
        } else {
            return UserType.User;
        }
    }

    public void setDeviceSerial ( int deviceSerial ) {
        this.deviceSerial = deviceSerial;
    }

    public void setLastCC ( long lastCC ) {
        this.lastCC = lastCC;
    }

    public void setLtk ( byte[] ltk ) {
        this.ltk = ltk;
    }

    public void setPrivateKey ( PrivateKey privateKey ) {
        this.privateKey = privateKey;
    }

    public void setPublicKey ( PublicKey publicKey ) {
        this.publicKey = publicKey;
    }

    public void setSessionID ( byte[] sessionID ) {
        this.sessionID = sessionID;
    }

    public void setSessionKey ( byte[] sessionKey ) {
        this.sessionKey = sessionKey;
    }

    public void setUserID ( int userID ) {
        this.userID = userID;
    }

    public void setUserToken ( ShareToken userToken ) {
        this.userToken = userToken;
    }

    /**
     * Stores the raw value unchecked; see getUserType for how it reads back.
     */
    public void setUserType ( int userType ) {
        this.userType = userType;
    }

    @Override
    public String toString () {
        return "SecurityData{" +
                "ltk=" + Arrays.toString ( ltk ) +
                ", sessionID=" + Arrays.toString ( sessionID ) +
                ", sessionKey=" + Arrays.toString ( sessionKey ) +
                ", privateKey=" + privateKey +
                ", publicKey=" + publicKey +
                ", userID=" + userID +
                ", deviceSerial=" + deviceSerial +
                ", lastCC=" + lastCC +
                ", userType=" + userType +
                ", userToken=" + userToken +
                '}';
    }

    /**
     * Any value but Admin, null included, stores USER_TYPE_USER.
     */
    public void setUserType ( UserType type ) {
        if ( type == UserType.Admin ) {
            userType = USER_TYPE_ADMIN;
        } else {
            userType = USER_TYPE_USER;
        }
    }

    /**
     * A constant hash stays consistent with the serial-only equals.
     */
    @Override
    public int hashCode () {
        return 0;
    }

    public static enum UserType {
        User ( 0x0000 ),
        Admin ( 0x0001 );
        private final int key;

        private UserType ( int key ) {
            this.key = key;
        }

        /**
         * Returns null for any key other than 0 and 1.
         */
        public static UserType fromKey ( int value ) {
            for ( UserType v : values () ) {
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

    public static class UserTypeDeserializer implements JsonDeserializer<UserType> {
        @Override
        public UserType deserialize ( JsonElement elem, Type arg1, JsonDeserializationContext arg2 ) throws JsonParseException {
            // A value that cannot be read as an int makes this call throw; an unknown number
            // yields null rather than an error.
            int key = elem.getAsInt ();
            return UserType.fromKey ( key );
        }
    }

    public static class UserTypeSerializer implements JsonSerializer<UserType> {
        @Override
        public JsonElement serialize ( UserType src, Type typeOfSrc, JsonSerializationContext context ) {
            // Writes the enum as its numeric key, the same form UserTypeDeserializer reads back.
            return new JsonPrimitive ( src.getKey () );
        }
    }
}
