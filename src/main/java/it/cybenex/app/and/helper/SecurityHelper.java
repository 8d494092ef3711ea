/*
 * Builds and checks the byte frames and tokens of a device protocol, using EC keys on secp256r1,
 * SHA-256, and AES in CCM mode with a 6-byte tag. Outgoing session data goes through
 * buildSecureFrame, encryptPayload and encryptAes. Incoming data goes through decryptMessage,
 * decryptPayload and decryptAes, and both paths build the nonce from the SecurityData session ID
 * plus a 32-bit counter and bind user ID, counter and type as AAD. The SecurityData lastCC is the
 * one counter shared by both directions: sending raises it by one, and receiving accepts only a
 * larger counter and then stores it. Tokens are fixed-layout little-endian records followed by a
 * 6-byte MAC, which is the CCM tag of the record under a key hashed from a caller key. Many
 * helpers catch any Exception and return null, so callers must check results.
 */
package it.cybenex.app.and.helper;

import it.cybenex.app.and.model.SecurityData;
import it.cybenex.controldevicelibrary.sinapsi.util.ByteUtils;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.spongycastle.jce.ECNamedCurveTable;
import org.spongycastle.jce.spec.ECParameterSpec;
import org.spongycastle.jce.spec.ECPublicKeySpec;
import org.spongycastle.math.ec.ECPoint;

import common.android.util.log.Logger;

/**
 * Holds no per-instance state besides defaultKey, so the single instance from getInstance can be
 * shared by every caller.
 */
public class SecurityHelper {
    /**
     * Leading type bytes of the token layouts: typeC heads buildFixedToken and buildTokenWithC,
     * typeG heads buildTokenData, and typeE and typeF head the two buildToken variants; the static
     * block sets typeD through typeG.
     */
    public static byte typeC;
    public static byte typeD;
    public static byte typeE;
    public static byte typeF;
    public static byte typeG;
    /**
     * First byte of a raw cloud share token that marks the share as deleted: typeD, the token type
     * that no builder makes.
     */
    public static final byte SHARE_DELETED_MARKER = 1;
    protected final static String TAG = "SecurityHelper";
    protected static SecurityHelper instance;
    /**
     * Appended to the caller's key in buildToken before hashing, so the token MAC key is SHA-256
     * of key followed by these 16 bytes, truncated to 16.
     */
    protected final byte[] defaultKey = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    static {
        typeG = 4;
        typeD = 1;
        typeE = 2;
        typeF = 3;
    }

    private SecurityHelper() {
    }

    /**
     * Created on the first call and reused afterwards; the private constructor leaves this as the
     * only way to obtain an instance.
     */
    public static SecurityHelper getInstance() {
        if (instance == null) {
            instance = new SecurityHelper();
        }
        return instance;
    }

    /**
     * Expects at least 64 bytes: the X and Y coordinates, 32 bytes each, big-endian, with no
     * prefix. The result is a 65-byte SEC1 point that the curve decodes and the SC provider wraps
     * as a public key. A point not on secp256r1 makes decodePoint throw.
     */
    public PublicKey decodeDevicePublicKey(byte[] rawKey) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchProviderException {
        // prefix the raw X|Y coordinates with the uncompressed point marker
        byte[] encodedPoint = new byte[65];
        encodedPoint[0] = (byte) 4;
        int i = 0;
        while (i < 64) {
            encodedPoint[i + 1] = rawKey[i];
            i++;
        }
        Logger.debug(TAG, "devicePubKey converted: " + ByteUtils.toHexString(encodedPoint));
        KeyFactory keyFactory = KeyFactory.getInstance("EC", "SC");
        ECParameterSpec parameterSpec = ECNamedCurveTable.getParameterSpec("secp256r1");
        ECPoint point = parameterSpec.getCurve().decodePoint(encodedPoint);
        return keyFactory.generatePublic(new ECPublicKeySpec(point, parameterSpec));
    }

    /**
     * Returns a fresh secp256r1 pair from the SC provider, or null if the provider or curve is
     * unavailable.
     */
    public KeyPair generateKeyPair() {
        try {
            ECGenParameterSpec spec = new ECGenParameterSpec("secp256r1");
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "SC");
            generator.initialize(spec);
            return generator.generateKeyPair();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads byte 24 of a token record: buildFixedToken always sets it to 1, buildTokenWithC to 0,
     * and buildTokenData to 1 only when its flag argument is false. The token must be at least 25
     * bytes long.
     */
    public boolean isFlagSet(byte[] token) {
        return token[24] == (byte) 1;
    }

    /**
     * Returns the key's standard encoding, which decodePrivateKey reads back as PKCS#8.
     */
    public byte[] encodePrivateKey(PrivateKey privateKey) {
        return privateKey.getEncoded();
    }

    /**
     * Produces the same 64-byte X|Y layout that decodeDevicePublicKey accepts, so keys round-trip
     * between the two.
     */
    public byte[] encodePublicKey(ECPublicKey publicKey) {
        BigInteger affineX = publicKey.getW().getAffineX();
        BigInteger affineY = publicKey.getW().getAffineY();
        byte[] xBytes = affineX.toByteArray();
        byte[] yBytes = affineY.toByteArray();
        byte[] encoded = new byte[64];
        // right-align each coordinate in 32 bytes, dropping a leading sign byte
        int xLength = Math.min(xBytes.length, 32);
        System.arraycopy(xBytes, xBytes.length - xLength, encoded, 32 - xLength, xLength);
        int yLength = Math.min(yBytes.length, 32);
        System.arraycopy(yBytes, yBytes.length - yLength, encoded, 64 - yLength, yLength);
        return encoded;
    }

    /**
     * Encrypts under a 12-byte zero nonce with seven zero bytes of AAD, so the output is the token
     * plus the 6-byte tag; a 33-byte token becomes 39 bytes. Returns null when encryptAes fails.
     */
    public byte[] encryptToken(byte[] token, byte[] key) {
        String tag = TAG;
        Logger.debug(tag, "token: " + ByteUtils.toHexString(token));
        byte[] encrypted = encryptAes(key, new byte[12], token, new byte[7]);
        Logger.debug(tag, "tokenChiper: " + ByteUtils.toHexString(encrypted));
        return encrypted;
    }

    /**
     * Returns the first length bytes of the SHA-256 digest. A length over 32 or below zero throws
     * inside the try and yields null.
     */
    public byte[] hashTruncated(byte[] data, int length) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
            byte[] truncated = new byte[length];
            System.arraycopy(digest, 0, truncated, 0, length);
            return truncated;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public byte[] hash16(byte[] data) {
        try {
            return hashTruncated(data, 16);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Runs one ECDH phase between the local private key and the peer public key; on secp256r1 the
     * shared secret is 32 bytes. Mismatched or wrong-curve keys yield null.
     */
    public byte[] ecdhSecret(PublicKey publicKey, PrivateKey privateKey) {
        try {
            KeyAgreement keyAgreement = KeyAgreement.getInstance("ECDH", "SC");
            keyAgreement.init(privateKey);
            keyAgreement.doPhase(publicKey, true);
            return keyAgreement.generateSecret();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Must rebuild exactly the nonce and AAD that encryptPayload used for the same counter, or the
     * tag check fails. Example: counter 0x01020304 makes iv bytes 8 to 11 equal 04 03 02 01, and
     * the same four bytes fill aad positions 2 to 5. The session ID needs at least 8 bytes.
     */
    public byte[] decryptPayload(SecurityData securityData, byte[] cipherText, byte type, long counter) {
        byte[] iv = new byte[12];
        byte[] aad = new byte[7];
        System.arraycopy(securityData.getSessionID(), 0, iv, 0, 8);
        iv[8] = (byte) (255 & counter);
        iv[9] = (byte) ((counter >> 8) & 255);
        iv[10] = (byte) ((counter >> 16) & 255);
        iv[11] = (byte) ((counter >> 24) & 255);
        Logger.debug(TAG, "IV: " + ByteUtils.toHexString(iv));
        aad[0] = (byte) (securityData.getUserID() & 255);
        aad[1] = (byte) ((securityData.getUserID() >> 8) & 255);
        aad[2] = iv[8];
        aad[3] = iv[9];
        aad[4] = iv[10];
        aad[5] = iv[11];
        aad[6] = (byte) (type & 255);
        Logger.debug(TAG, "AAD: " + ByteUtils.toHexString(aad));
        Logger.debug(TAG, "chiper: " + ByteUtils.toHexString(cipherText));
        return decryptAes(securityData.getSessionKey(), iv, cipherText, aad);
    }

    /**
     * The 48-bit length in GCMParameterSpec sets the CCM tag to 6 bytes, so data must be the
     * cipher text followed by its 6-byte tag. A tag mismatch throws AEADBadTagException, which is
     * caught here and returned as null; decryptMessage relies on that null.
     */
    public byte[] decryptAes(byte[] key, byte[] iv, byte[] data, byte[] aad) {
        try {
            SecretKey secretKey = new SecretKeySpec(key, 0, key.length, "AES");
            Cipher cipher = Cipher.getInstance("AES/CCM/NoPadding", "SC");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(48, iv, 0, iv.length));
            cipher.updateAAD(aad);
            return data == null ? cipher.doFinal() : cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Parses type | cipher text with tag | user ID (2) | counter (4), so the message needs at
     * least 7 bytes, and fewer than 4 fail with an index exception before the counter check. The
     * user ID bytes are skipped; the AAD takes the user ID from securityData instead.
     */
    public byte[] decryptMessage(byte[] message, SecurityData securityData) throws WrongCCException {
        byte type = message[0];
        // little-endian 32-bit counter in the last four bytes
        long counter = (message[message.length - 4] & 0xffL) | (((long) message[message.length - 3] << 8) & 0xff00L)
                | (((long) message[message.length - 2] << 16) & 0xff0000L) | (((long) message[message.length - 1] << 24) & 0xff000000L);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("received cc: ");
        stringBuilder.append(counter);
        Logger.debug(TAG, stringBuilder.toString());
        stringBuilder = new StringBuilder();
        stringBuilder.append("last cc: ");
        stringBuilder.append(securityData.getLastCC());
        Logger.debug(TAG, stringBuilder.toString());
        // Rejects replayed or stale frames: with lastCC 10, counter 10 throws and counter 11
        // passes. Because buildSecureFrame advances the same lastCC, a reply must carry a counter
        // above the last one sent.
        if (counter <= securityData.getLastCC()) {
            Logger.error(TAG, "cc invalid");
            throw new WrongCCException();
        }
        byte[] cipherText = new byte[(message.length - 7)];
        System.arraycopy(message, 1, cipherText, 0, message.length - 7);
        byte[] plain = getInstance().decryptPayload(securityData, cipherText, type, counter);
        if (plain == null) {
            Logger.error(TAG, "decryption failed");
            throw new WrongCCException();
        }
        // Stored only after the tag verified, so a forged frame with a high counter cannot move
        // the window forward.
        securityData.setLastCC(counter);
        // Puts the type byte back in front, so the caller gets the type followed by the plain text
        // and the result is 6 bytes shorter than the message.
        byte[] result = new byte[(plain.length + 1)];
        result[0] = type;
        System.arraycopy(plain, 0, result, 1, plain.length);
        return result;
    }

    /**
     * The same nonce and AAD layout as decryptPayload. A null plain produces a tag-only result
     * over the AAD.
     */
    public byte[] encryptPayload(SecurityData securityData, byte[] plain, byte type, long counter) {
        byte[] iv = new byte[12];
        byte[] aad = new byte[7];
        System.arraycopy(securityData.getSessionID(), 0, iv, 0, 8);
        iv[8] = (byte) (255 & counter);
        iv[9] = (byte) ((counter >> 8) & 255);
        iv[10] = (byte) ((counter >> 16) & 255);
        iv[11] = (byte) ((counter >> 24) & 255);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("IV: ");
        stringBuilder.append(ByteUtils.toHexString(iv));
        Logger.debug(TAG, stringBuilder.toString());
        aad[0] = (byte) (securityData.getUserID() & 255);
        aad[1] = (byte) ((securityData.getUserID() >> 8) & 255);
        aad[2] = iv[8];
        aad[3] = iv[9];
        aad[4] = iv[10];
        aad[5] = iv[11];
        aad[6] = (byte) (type & 255);
        if (plain != null) {
            stringBuilder = new StringBuilder();
            stringBuilder.append("plain: ");
            stringBuilder.append(ByteUtils.toHexString(plain));
            Logger.debug(TAG, stringBuilder.toString());
        }
        return encryptAes(securityData.getSessionKey(), iv, plain, aad);
    }

    /**
     * Returns the cipher text followed by the 6-byte tag, for example 16 bytes for 10 bytes of
     * data. With null data it returns only the tag over the AAD. The nonce must be 12 bytes for
     * the matching decrypt to work, and a 12-byte nonce limits a CCM message to under 16 MiB.
     */
    public byte[] encryptAes(byte[] key, byte[] iv, byte[] data, byte[] aad) {
        try {
            SecretKey secretKey = new SecretKeySpec(key, 0, key.length, "AES");
            Logger.debug(TAG, "aad: " + ByteUtils.toHexString(aad));
            Logger.debug(TAG, "iv: " + ByteUtils.toHexString(iv));
            Cipher cipher = Cipher.getInstance("AES/CCM/NoPadding", "SC");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new GCMParameterSpec(48, iv, 0, iv.length));
            cipher.updateAAD(aad);
            return data == null ? cipher.doFinal() : cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The frame is 7 bytes longer than the encrypted part, so 13 bytes longer than the payload.
     * For a 10-byte payload, byte 0 is the type, bytes 1 to 16 are the cipher text and tag, bytes
     * 17 and 18 the user ID, and bytes 19 to 22 the counter. A null from encryptPayload throws
     * NullPointerException here, before lastCC changes.
     */
    public byte[] buildSecureFrame(byte type, byte[] payload, SecurityData securityData) {
        // Uses one more than the stored counter so the receiver's strictly-greater check passes.
        // Only the low 32 bits reach the nonce and the frame, while lastCC keeps the full long.
        long lastCC = securityData.getLastCC() + 1;
        byte[] encrypted = getInstance().encryptPayload(securityData, payload, type, lastCC);
        // frame: type | cipher text | user id (2) | counter (4)
        byte[] frame = new byte[(encrypted.length + 7)];
        frame[0] = (byte) (type & 255);
        System.arraycopy(encrypted, 0, frame, 1, encrypted.length);
        frame[(encrypted.length + 1)] = (byte) (securityData.getUserID() & 255);
        frame[(encrypted.length + 2)] = (byte) ((securityData.getUserID() >> 8) & 255);
        frame[(encrypted.length + 3)] = (byte) (255 & lastCC);
        frame[(encrypted.length + 4)] = (byte) ((lastCC >> 8) & 255);
        frame[(encrypted.length + 5)] = (byte) ((lastCC >> 16) & 255);
        frame[(encrypted.length + 6)] = (byte) ((lastCC >> 24) & 255);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("encrypt with cc: ");
        stringBuilder.append(lastCC);
        Logger.debug(TAG, stringBuilder.toString());
        stringBuilder = new StringBuilder();
        stringBuilder.append("Secure data: ");
        stringBuilder.append(ByteUtils.toHexString(frame));
        Logger.debug(TAG, stringBuilder.toString());
        // Saved only after the frame is built, so a failure above leaves the counter unchanged and
        // the next attempt reuses the same value.
        securityData.setLastCC(lastCC);
        return frame;
    }

    /**
     * Hashes the first 8 bytes of random followed by the PIN as 4 bytes from ByteUtils.intToBytes,
     * and returns the full 32-byte SHA-256. random must have at least 8 bytes, which randomBytes8
     * supplies; shorter input yields null.
     */
    public byte[] derivePinKey(byte[] random, int pin) {
        try {
            byte[] seed = new byte[12];
            System.arraycopy(random, 0, seed, 0, 8);
            System.arraycopy(ByteUtils.intToBytes(pin, 4), 0, seed, 8, 4);
            return hashTruncated(seed, 32);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Lays out a 27-byte little-endian record: typeG, a 2-byte id, a 4-byte destAddress, dataType,
     * extraType, a 2-byte session, 6 bytes of keyMaterial, a zero, 4 bytes of seconds, a 2-byte
     * id2, the flag byte and a 2-byte executionParam. Values are truncated to their field widths,
     * and keyMaterial needs at least 6 bytes.
     */
    public byte[] buildTokenData(boolean flag, byte[] masterKey, long id, long destAddress, byte dataType, byte extraType, int session, byte[] keyMaterial, DateTime dateTime, long id2, long executionParam) {
        byte[] tokenData = new byte[27];
        tokenData[0] = typeG;
        tokenData[1] = (byte) ((int) (255 & id));
        tokenData[2] = (byte) ((int) ((id >> 8) & 255));
        tokenData[3] = (byte) ((int) (255 & destAddress));
        tokenData[4] = (byte) ((int) ((destAddress >> 8) & 255));
        tokenData[5] = (byte) ((int) ((destAddress >> 16) & 255));
        tokenData[6] = (byte) ((int) ((destAddress >> 24) & 255));
        tokenData[7] = dataType;
        tokenData[8] = extraType;
        tokenData[9] = (byte) (session & 255);
        tokenData[10] = (byte) ((session >> 8) & 255);
        tokenData[11] = keyMaterial[0];
        tokenData[12] = keyMaterial[1];
        tokenData[13] = keyMaterial[2];
        tokenData[14] = keyMaterial[3];
        tokenData[15] = keyMaterial[4];
        tokenData[16] = keyMaterial[5];
        tokenData[17] = (byte) 0;
        // Joda millis are instant-based, so the zone change leaves the value unchanged and this is
        // Unix seconds, of which only the low 32 bits are written.
        long seconds = dateTime.withZone(DateTimeZone.UTC).getMillis() / 1000;
        tokenData[18] = (byte) ((int) (255 & seconds));
        tokenData[19] = (byte) ((int) ((seconds >> 8) & 255));
        tokenData[20] = (byte) ((int) ((seconds >> 16) & 255));
        tokenData[21] = (byte) ((int) ((seconds >> 24) & 255));
        tokenData[22] = (byte) ((int) (255 & id2));
        tokenData[23] = (byte) ((int) ((id2 >> 8) & 255));
        // Stored inverted, so a true flag writes 0 and isFlagSet then returns false.
        tokenData[24] = (byte) (flag ? 0 : 1);
        tokenData[25] = (byte) ((int) (255 & executionParam));
        tokenData[26] = (byte) ((int) ((executionParam >> 8) & 255));
        String tag = TAG;
        Logger.debug(tag, "tokenData: " + ByteUtils.toHexString(tokenData));
        // The MAC key is SHA-256 of masterKey plus 0x01, truncated to 16 bytes, and the 6-byte tag
        // goes after the record, making a 33-byte token.
        byte[] mac = computeMac(tokenData, deriveMacKey(masterKey));
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("tokenMac: ");
        stringBuilder.append(ByteUtils.toHexString(mac));
        Logger.debug(tag, stringBuilder.toString());
        byte[] token = new byte[33];
        System.arraycopy(tokenData, 0, token, 0, 27);
        System.arraycopy(mac, 0, token, 27, 6);
        return token;
    }

    /**
     * Hashes the first 16 bytes of first and the first 8 of second into a 16-byte digest; shorter
     * inputs yield null.
     */
    public byte[] combineAndHash(byte[] first, byte[] second) {
        try {
            byte[] combined = new byte[24];
            System.arraycopy(first, 0, combined, 0, 16);
            System.arraycopy(second, 0, combined, 16, 8);
            return hashTruncated(combined, 16);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Uses SecureRandom, and its 8-byte size matches what derivePinKey reads.
     */
    public byte[] randomBytes8() {
        try {
            SecureRandom secureRandom = new SecureRandom();
            byte[] randomBytes = new byte[8];
            secureRandom.nextBytes(randomBytes);
            return randomBytes;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Lays out 15 bytes: the type, a random 2-byte value, a 4-byte id, a 2-byte param, 4 bytes of
     * seconds and a 2-byte value. It appends the MAC, 6 bytes from macWithTime, for a 21-byte
     * token; a null MAC makes mac.length throw.
     */
    protected byte[] buildToken(byte type, byte[] key, int id, DateTime dateTime, long value, int param) {
        byte[] tokenData = new byte[15];
        tokenData[0] = type;
        // Comes from randomShort, so two tokens built with equal arguments still differ in bytes 1
        // and 2.
        int randomShort = randomShort();
        tokenData[1] = (byte) (randomShort & 255);
        tokenData[2] = (byte) ((randomShort >> 8) & 255);
        tokenData[3] = (byte) (id & 255);
        tokenData[4] = (byte) ((id >> 8) & 255);
        tokenData[5] = (byte) ((id >> 16) & 255);
        tokenData[6] = (byte) ((id >> 24) & 255);
        tokenData[7] = (byte) (param & 255);
        tokenData[8] = (byte) ((param >> 8) & 255);
        long seconds = dateTime.withZone(DateTimeZone.UTC).getMillis() / 1000;
        tokenData[9] = (byte) ((int) (255 & seconds));
        tokenData[10] = (byte) ((int) ((seconds >> 8) & 255));
        tokenData[11] = (byte) ((int) ((seconds >> 16) & 255));
        tokenData[12] = (byte) ((int) ((seconds >> 24) & 255));
        tokenData[13] = (byte) ((int) (255 & value));
        tokenData[14] = (byte) ((int) ((value >> 8) & 255));
        String tag = TAG;
        Logger.debug(tag, "tokenData: " + ByteUtils.toHexString(tokenData));
        // The nonce in macWithTime is derived from id and dateTime, which also sit in the record,
        // so a verifier can rebuild it from the token alone.
        byte[] mac = macWithTime(tokenData, concatAndHash(key, defaultKey), id, dateTime);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("tokenMac: ");
        stringBuilder.append(ByteUtils.toHexString(mac));
        Logger.debug(tag, stringBuilder.toString());
        byte[] token = new byte[(mac.length + 15)];
        System.arraycopy(tokenData, 0, token, 0, 15);
        System.arraycopy(mac, 0, token, 15, mac.length);
        return token;
    }

    public byte[] buildTokenTypeF(byte[] key, int id, DateTime dateTime, long value, int param) {
        return buildToken(typeF, key, id, dateTime, value, param);
    }

    /**
     * Unlike combineAndHash, takes both arrays whole, in any lengths, before truncating the
     * SHA-256 to 16 bytes.
     */
    public byte[] concatAndHash(byte[] first, byte[] second) {
        try {
            byte[] combined = new byte[first.length + second.length];
            System.arraycopy(first, 0, combined, 0, first.length);
            System.arraycopy(second, 0, combined, first.length, second.length);
            return hashTruncated(combined, 16);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the nonce from the 4-byte id, the 4 bytes of Unix seconds and four zero bytes, all
     * little-endian. It passes data as both plain text and AAD and keeps only the tag, so equal
     * id, time and key always give the same nonce.
     */
    public byte[] macWithTime(byte[] data, byte[] key, int id, DateTime dateTime) {
        try {
            byte[] iv = new byte[12];
            iv[0] = (byte) (id & 255);
            iv[1] = (byte) ((id >> 8) & 255);
            iv[2] = (byte) ((id >> 16) & 255);
            iv[3] = (byte) ((id >> 24) & 255);
            long seconds = dateTime.withZone(DateTimeZone.UTC).getMillis() / 1000;
            iv[4] = (byte) ((int) (255 & seconds));
            iv[5] = (byte) ((int) ((seconds >> 8) & 255));
            iv[6] = (byte) ((int) ((seconds >> 16) & 255));
            iv[7] = (byte) ((int) ((seconds >> 24) & 255));
            iv[8] = (byte) 0;
            iv[9] = (byte) 0;
            iv[10] = (byte) 0;
            iv[11] = (byte) 0;
            byte[] encrypted = encryptAes(key, iv, data, data);
            // the last six bytes are the CCM authentication tag
            byte[] mac = new byte[6];
            System.arraycopy(encrypted, encrypted.length - 6, mac, 0, 6);
            return mac;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public byte[] buildTokenTypeE(byte[] key, int id, DateTime dateTime, long value, int param) {
        return buildToken(typeE, key, id, dateTime, value, param);
    }

    /**
     * Joins two random bytes little-endian into 0 to 65535; the bytes 0x34 and 0x12 give 0x1234.
     */
    public int randomShort() {
        byte[] randomBytes = new byte[2];
        new Random().nextBytes(randomBytes);
        return (((randomBytes[1] & 0xFF) << 8) | (randomBytes[0] & 0xFF)) & 65535;
    }

    /**
     * Appends the byte 0x01 to the key before hashing, so the MAC key differs from a plain hash of
     * the same key. A null key throws inside the try and yields null.
     */
    public byte[] deriveMacKey(byte[] key) {
        try {
            byte[] extended = new byte[(key.length + 1)];
            System.arraycopy(key, 0, extended, 0, key.length);
            extended[key.length] = (byte) 1;
            return hashTruncated(extended, 16);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Uses a zero nonce with data as both plain text and AAD, and keeps the last 6 bytes, which
     * are the tag. Equal data and key therefore always give equal MACs.
     */
    public byte[] computeMac(byte[] data, byte[] key) {
        try {
            byte[] encrypted = encryptAes(key, new byte[]{(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0}, data, data);
            // the last six bytes are the CCM authentication tag
            byte[] mac = new byte[6];
            System.arraycopy(encrypted, encrypted.length - 6, mac, 0, 6);
            return mac;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Uses the same 27-byte layout as buildTokenData but with typeC, zeros in bytes 7 to 16 and 18
     * to 23, dataType at byte 17 instead of byte 7, and byte 24 fixed at 1. isFlagSet therefore
     * returns true for these tokens.
     */
    public byte[] buildFixedToken(byte[] masterKey, long id, long destAddress, long executionParam, byte dataType) {
        byte[] tokenData = new byte[]{typeC, (byte) ((int) (255 & id)), (byte) ((int) ((id >> 8) & 255)), (byte) ((int) (255 & destAddress)), (byte) ((int) ((destAddress >> 8) & 255)), (byte) ((int) ((destAddress >> 16) & 255)), (byte) ((int) ((destAddress >> 24) & 255)), (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, dataType, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) ((int) (255 & executionParam)), (byte) ((int) ((executionParam >> 8) & 255))};
        String tag = TAG;
        Logger.debug(tag, "tokenData: " + ByteUtils.toHexString(tokenData));
        byte[] mac = computeMac(tokenData, deriveMacKey(masterKey));
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("tokenMac: ");
        stringBuilder.append(ByteUtils.toHexString(mac));
        Logger.debug(tag, stringBuilder.toString());
        byte[] token = new byte[33];
        System.arraycopy(tokenData, 0, token, 0, 27);
        System.arraycopy(mac, 0, token, 27, 6);
        return token;
    }

    /**
     * Matches buildTokenData byte for byte except for typeC at byte 0, currentProgress at byte 17
     * and byte 24 fixed at 0, and it uses the same MAC key and the same 33-byte result.
     */
    public byte[] buildTokenWithC(byte[] masterKey, long id, long destAddress, byte dataType, byte extraType, int session, byte[] keyMaterial, byte currentProgress, DateTime dateTime, long id2, long executionParam) {
        byte[] tokenData = new byte[27];
        tokenData[0] = typeC;
        tokenData[1] = (byte) ((int) (255 & id));
        tokenData[2] = (byte) ((int) ((id >> 8) & 255));
        tokenData[3] = (byte) ((int) (255 & destAddress));
        tokenData[4] = (byte) ((int) ((destAddress >> 8) & 255));
        tokenData[5] = (byte) ((int) ((destAddress >> 16) & 255));
        tokenData[6] = (byte) ((int) ((destAddress >> 24) & 255));
        tokenData[7] = dataType;
        tokenData[8] = extraType;
        tokenData[9] = (byte) (session & 255);
        tokenData[10] = (byte) ((session >> 8) & 255);
        tokenData[11] = keyMaterial[0];
        tokenData[12] = keyMaterial[1];
        tokenData[13] = keyMaterial[2];
        tokenData[14] = keyMaterial[3];
        tokenData[15] = keyMaterial[4];
        tokenData[16] = keyMaterial[5];
        tokenData[17] = currentProgress;
        long seconds = dateTime.withZone(DateTimeZone.UTC).getMillis() / 1000;
        tokenData[18] = (byte) ((int) (255 & seconds));
        tokenData[19] = (byte) ((int) ((seconds >> 8) & 255));
        tokenData[20] = (byte) ((int) ((seconds >> 16) & 255));
        tokenData[21] = (byte) ((int) ((seconds >> 24) & 255));
        tokenData[22] = (byte) ((int) (255 & id2));
        tokenData[23] = (byte) ((int) ((id2 >> 8) & 255));
        tokenData[24] = (byte) 0;
        tokenData[25] = (byte) ((int) (255 & executionParam));
        tokenData[26] = (byte) ((int) ((executionParam >> 8) & 255));
        String tag = TAG;
        Logger.debug(tag, "tokenData: " + ByteUtils.toHexString(tokenData));
        byte[] mac = computeMac(tokenData, deriveMacKey(masterKey));
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("tokenMac: ");
        stringBuilder.append(ByteUtils.toHexString(mac));
        Logger.debug(tag, stringBuilder.toString());
        byte[] token = new byte[33];
        System.arraycopy(tokenData, 0, token, 0, 27);
        System.arraycopy(mac, 0, token, 27, 6);
        return token;
    }

    /**
     * Reads the PKCS#8 bytes that encodePrivateKey returns; malformed input throws
     * InvalidKeySpecException to the caller instead of returning null.
     */
    public PrivateKey decodePrivateKey(byte[] encoded) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchProviderException {
        return KeyFactory.getInstance("EC", "SC").generatePrivate(new PKCS8EncodedKeySpec(encoded));
    }

    /**
     * Thrown by decryptMessage both for a counter at or below lastCC and for a failed tag check,
     * so callers cannot tell the two apart from the type alone.
     */
    public class WrongCCException extends Exception {
    }
}
