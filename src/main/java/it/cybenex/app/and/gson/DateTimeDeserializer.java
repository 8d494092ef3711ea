package it.cybenex.app.and.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;

import org.joda.time.DateTime;

/**
 * Reads what DateTimeSerializer writes (any ISO-8601 date-time, "Z" included) as the same instant
 * in the default zone, so a DateTime made on this device reads back equal; a number is taken as
 * epoch milliseconds. A value that is neither gives a null field.
 */
public class DateTimeDeserializer implements JsonDeserializer<DateTime> {

    @Override
    public DateTime deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException
    {
        try {
            JsonPrimitive primitive = json.getAsJsonPrimitive();
            if (primitive.isNumber()) {
                return new DateTime(primitive.getAsLong());
            }
            return new DateTime(primitive.getAsString());
        } catch (Exception e) {
            return null;
        }
    }
}
