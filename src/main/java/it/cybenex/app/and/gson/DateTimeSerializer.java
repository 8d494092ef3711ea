package it.cybenex.app.and.gson;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Writes a DateTime as ISO-8601 with milliseconds and offset, e.g. 2025-03-01T08:30:00.000+01:00,
 * so the instant and the offset come back unchanged.
 */
public class DateTimeSerializer implements JsonSerializer<DateTime> {

    @Override
    public JsonElement serialize(final DateTime dateTime, final Type typeOfSrc, final JsonSerializationContext context)
    {
        return new JsonPrimitive(ISODateTimeFormat.dateTime().print(dateTime));
    }
}
