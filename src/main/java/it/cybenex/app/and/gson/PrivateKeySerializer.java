package it.cybenex.app.and.gson;

import android.util.Base64;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import it.cybenex.app.and.helper.SecurityHelper;

import java.lang.reflect.Type;
import java.security.PrivateKey;

/**
 * Writes the key as a JSON string through SecurityHelper.getInstance().encodePrivateKey and Base64.encodeToString. Any exception is caught
 * and null is returned instead of throwing.
 */
public class PrivateKeySerializer implements JsonSerializer<PrivateKey> {

    @Override
    public JsonElement serialize(final PrivateKey key, final Type typeOfSrc, final JsonSerializationContext context)
    {
        try {
            byte[] bufferByte = SecurityHelper.getInstance().encodePrivateKey(key);
            String base64 = Base64.encodeToString(bufferByte, Base64.NO_WRAP);
            return new JsonPrimitive(base64);
        } catch (Exception e) {
            return null;
        }
    }
}
