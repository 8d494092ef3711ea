package it.cybenex.app.and.gson;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import it.cybenex.app.and.helper.SecurityHelper;
import it.cybenex.controldevicelibrary.sinapsi.p.a_2;

import java.lang.reflect.Type;
import java.security.PrivateKey;

/**
 * Writes the key as a JSON string through SecurityHelper.y().D and a_2.b. Any exception is caught
 * and null is returned instead of throwing.
 */
public class PrivateKeySerializer implements JsonSerializer<PrivateKey> {

    @Override
    public JsonElement serialize(final PrivateKey key, final Type typeOfSrc, final JsonSerializationContext context)
    {
        try {
            byte[] bufferByte = SecurityHelper.y().D(key);
            String base64 = a_2.b(bufferByte);
            return new JsonPrimitive(base64);
        } catch (Exception e) {
            return null;
        }
    }
}
