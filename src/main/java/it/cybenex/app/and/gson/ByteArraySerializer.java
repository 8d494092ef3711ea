package it.cybenex.app.and.gson;

import android.util.Base64;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Writes a byte array as one Base64 string, with the same codec as the key serializers.
 */
public class ByteArraySerializer implements JsonSerializer<byte[]> {

    @Override
    public JsonElement serialize(final byte[] bytes, final Type typeOfSrc, final JsonSerializationContext context)
    {
        return new JsonPrimitive(Base64.encodeToString(bytes, Base64.NO_WRAP));
    }
}
