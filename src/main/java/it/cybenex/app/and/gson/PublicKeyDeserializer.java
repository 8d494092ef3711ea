package it.cybenex.app.and.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import it.cybenex.app.and.helper.SecurityHelper;
import it.cybenex.controldevicelibrary.sinapsi.p.a_2;

import java.lang.reflect.Type;
import java.security.PublicKey;

/**
 * Reads a JSON string primitive through a_2.c and SecurityHelper.y().A. Any failure, including a
 * non-primitive element, gives a null field instead of a JsonParseException.
 */
public class PublicKeyDeserializer implements JsonDeserializer<PublicKey> {
    @Override
    public PublicKey deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException
    {
        try {
            String base64 = json.getAsJsonPrimitive().getAsString();
            byte[] bufferByte = a_2.c(base64);
            PublicKey ret = SecurityHelper.y().A(bufferByte);
            return ret;
        } catch (Exception e) {
            return null;
        }
    }
}
