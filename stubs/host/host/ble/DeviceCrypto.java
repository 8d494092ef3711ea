// Stands for the real Solo, Dory and Link devices (hardware that can't be had here): the device
// side of their security, written from the app's own side (helper/SecurityHelper) with the same
// algorithms and the same "SC" (SpongyCastle) provider.
package host.ble;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * P-256 key agreement, SHA-256 and AES-128-CCM with a 6-byte tag, and little-endian helpers.
 */
final class DeviceCrypto {
    static final SecureRandom RANDOM = new SecureRandom();

    static {
        if (Security.getProvider("SC") == null) {
            Security.addProvider(new org.spongycastle.jce.provider.BouncyCastleProvider());
        }
    }

    private DeviceCrypto() {
    }

    static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "SC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    /** X and Y, 32 bytes each, as the device sends its key. */
    static byte[] rawPublicKey(KeyPair pair) {
        ECPoint w = ((ECPublicKey) pair.getPublic()).getW();
        byte[] raw = new byte[64];
        put32(raw, 0, w.getAffineX());
        put32(raw, 32, w.getAffineY());
        return raw;
    }

    /** The x coordinate of the shared point, from our key and the phone's raw X|Y. */
    static byte[] sharedSecret(KeyPair ours, byte[] raw, int offset) throws Exception {
        BigInteger x = new BigInteger(1, slice(raw, offset, 32));
        BigInteger y = new BigInteger(1, slice(raw, offset + 32, 32));
        ECPublicKeySpec spec = new ECPublicKeySpec(new ECPoint(x, y), ((ECPublicKey) ours.getPublic()).getParams());
        PublicKey theirs = KeyFactory.getInstance("EC", "SC").generatePublic(spec);
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH", "SC");
        agreement.init(ours.getPrivate());
        agreement.doPhase(theirs, true);
        return agreement.generateSecret();
    }

    /** SHA-256 of the parts joined, cut to length bytes. */
    static byte[] hash(int length, byte[]... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (byte[] part : parts) {
                digest.update(part);
            }
            return slice(digest.digest(), 0, length);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] ccmEncrypt(byte[] key, byte[] nonce, byte[] aad, byte[] plain) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CCM/NoPadding", "SC");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(48, nonce));
            cipher.updateAAD(aad);
            return cipher.doFinal(plain == null ? new byte[0] : plain);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The plain text, or null when the tag does not verify. */
    static byte[] ccmDecrypt(byte[] key, byte[] nonce, byte[] aad, byte[] cipherText) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CCM/NoPadding", "SC");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(48, nonce));
            cipher.updateAAD(aad);
            return cipher.doFinal(cipherText);
        } catch (Exception e) {
            return null;
        }
    }

    static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    static byte[] slice(byte[] b, int offset, int length) {
        byte[] r = new byte[length];
        System.arraycopy(b, offset, r, 0, length);
        return r;
    }

    static byte[] concat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) {
            n += p.length;
        }
        byte[] r = new byte[n];
        int at = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, r, at, p.length);
            at += p.length;
        }
        return r;
    }

    static int u16(byte[] b, int offset) {
        return (b[offset] & 0xFF) | (b[offset + 1] & 0xFF) << 8;
    }

    static long u32(byte[] b, int offset) {
        return (b[offset] & 0xFFL) | (b[offset + 1] & 0xFFL) << 8 | (b[offset + 2] & 0xFFL) << 16 | (b[offset + 3] & 0xFFL) << 24;
    }

    static byte[] le16(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8)};
    }

    static byte[] le32(long v) {
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    private static void put32(byte[] dst, int offset, BigInteger v) {
        byte[] b = v.toByteArray();
        int n = Math.min(b.length, 32);
        System.arraycopy(b, b.length - n, dst, offset + 32 - n, n);
    }
}
