package it.cybenex.app.and.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import it.cybenex.controldevicelibrary.sinapsi.util.ByteEncoding;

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
            return ByteEncoding.decode(json.getAsJsonPrimitive().getAsString());
        } catch (Exception e) {
            return null;
        }
    }
}
