package it.cybenex.app.and.gson;

import android.util.Base64;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import it.cybenex.app.and.helper.SecurityHelper;

import java.lang.reflect.Type;
import java.security.PublicKey;

/**
 * Reads a JSON string primitive through Base64.decode and SecurityHelper.getInstance().decodeDevicePublicKey. Any failure, including a
 * non-primitive element, gives a null field instead of a JsonParseException.
 */
public class PublicKeyDeserializer implements JsonDeserializer<PublicKey> {
    @Override
    public PublicKey deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException
    {
        try {
            String base64 = json.getAsJsonPrimitive().getAsString();
            byte[] bufferByte = Base64.decode(base64, Base64.NO_WRAP);
            return SecurityHelper.getInstance().decodeDevicePublicKey(bufferByte);
        } catch (Exception e) {
            return null;
        }
    }
}
