// Stand-in for Firebase Auth (com.google.firebase:firebase-auth is not served): not part of
// Firebase's client API. It signs the ID tokens the stand-in's FirebaseUser.getIdToken issues and
// lets the cloud stand-in (stubs/host) check them without a shared server, as Firebase's Admin SDK
// would check real ones.
package com.google.firebase.auth.internal;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A token is a JWT signed with HMAC-SHA256: b64url({"alg":"HS256","typ":"JWT"}) "." b64url(claims)
 * "." b64url(HMAC-SHA256(KEY, the first two parts)), claims {"sub", "user_id", "phone_number",
 * "email", "iat", "exp"} (seconds). KEY below is the only copy of the key.
 */
public final class TokenVerifier {
    private static final byte[] KEY = "cybenex-firebase-auth-stand-in-key".getBytes(StandardCharsets.UTF_8);
    private static final String HEADER = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));

    private TokenVerifier() {
    }

    /** A signed token for that user, valid from iat to exp (seconds since the epoch). */
    public static String issue(String uid, String phoneNumber, String email, long iat, long exp) {
        JsonObject claims = new JsonObject();
        claims.addProperty("sub", uid);
        claims.addProperty("user_id", uid);
        if (phoneNumber != null) claims.addProperty("phone_number", phoneNumber);
        if (email != null) claims.addProperty("email", email);
        claims.addProperty("iat", iat);
        claims.addProperty("exp", exp);
        String signed = HEADER + "." + b64(claims.toString().getBytes(StandardCharsets.UTF_8));
        return signed + "." + b64(sign(signed));
    }

    /** The claims of a token signed here and not expired, else null. */
    public static JsonObject claims(String token) {
        try {
            String[] parts = token.split("\\.");
            if (parts.length != 3) return null;
            byte[] signature = Base64.getUrlDecoder().decode(parts[2]);
            if (!MessageDigest.isEqual(signature, sign(parts[0] + "." + parts[1]))) return null;
            JsonObject claims = JsonParser.parseString(
                    new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
            if (claims.get("exp").getAsLong() * 1000 <= System.currentTimeMillis()) return null;
            return claims;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The uid ("sub") of a valid token, else null. */
    public static String verify(String token) {
        JsonObject claims = claims(token);
        return claims == null ? null : claims.get("sub").getAsString();
    }

    private static byte[] sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
