package it.cybenex.app.and.gson;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import it.cybenex.controldevicelibrary.sinapsi.util.ByteEncoding;

import java.lang.reflect.Type;

/**
 * Writes a byte array as one Base64 string, with the same codec as the key serializers.
 */
public class ByteArraySerializer implements JsonSerializer<byte[]> {

    @Override
    public JsonElement serialize(final byte[] bytes, final Type typeOfSrc, final JsonSerializationContext context)
    {
        return new JsonPrimitive(ByteEncoding.encode(bytes));
    }
}
