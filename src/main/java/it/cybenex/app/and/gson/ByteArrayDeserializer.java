package it.cybenex.app.and.gson;

import android.util.Base64;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Reads the Base64 string ByteArraySerializer writes. Like the key deserializers, a value that is
 * not a Base64 string gives a null field instead of a JsonParseException.
 */
public class ByteArrayDeserializer implements JsonDeserializer<byte[]> {

    @Override
    public byte[] deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException
    {
        try {
            return Base64.decode(json.getAsJsonPrimitive().getAsString(), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }
}
