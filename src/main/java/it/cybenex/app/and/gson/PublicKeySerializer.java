/*
 * Turns a public key into a one-line Base64 JSON string using SecurityHelper's EC encoding, the
 * form PublicKeyDeserializer reads back with the same NO_WRAP flag.
 */
package it.cybenex.app.and.gson;

import android.util.Base64;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import it.cybenex.app.and.helper.SecurityHelper;

import java.lang.reflect.Type;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;

public class PublicKeySerializer implements JsonSerializer<PublicKey> {

    @Override
    public JsonElement serialize(final PublicKey key, final Type typeOfSrc, final JsonSerializationContext context)
    {
        try {
            // The cast accepts only EC keys; any other key type throws ClassCastException, which
            // the catch turns into a null return.
            byte[] bufferByte = SecurityHelper.getInstance().encodePublicKey((ECPublicKey)key);
            String base64 = Base64.encodeToString(bufferByte, Base64.NO_WRAP);
            return new JsonPrimitive(base64);
        } catch (Exception e) {
            return null;
        }
    }
}
