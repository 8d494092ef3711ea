/*
 * Holds a Wi-Fi state and error pair. Both enums carry integer keys, which the nested JSON
 * adapters write and read instead of enum names. Each enum's fromKey scans its values linearly to
 * turn a key back into a constant. The adapters only work once they are registered with a JSON
 * builder for the matching enum type.
 */
package it.cybenex.app.and.request.link;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.Serializable;
import java.lang.reflect.Type;

public class LinkWifiInfo implements Serializable {
    /**
     * The keys are a separate numbering from the byte codes in the device reply; changing them
     * changes the JSON form but not the parsing of replies.
     */
    public enum WifiState {
        Disconnected(0),
        Connected(1),
        Connecting(2),
        ConnectedNoInternet(3),
        ConnectedMqttNotConnected(4);

        private final int key;

        WifiState(int key) {
            this.key = key;
        }

        /**
         * An unknown key, such as 9, returns null rather than throwing.
         */
        public static WifiState fromKey(int key) {
            for (WifiState ws : WifiState.values()) {
                if (ws.getKey() == key) {
                    return ws;
                }
            }
            return null;
        }

        public int getKey() {
            return key;
        }
    }

    public enum WifiError {
        None(0),
        NoApFound(1),
        InvalidCredentials(2),
        Generic(3);

        private final int key;

        WifiError(int key) {
            this.key = key;
        }

        public static WifiError fromKey(int key) {
            for (WifiError ws : WifiError.values()) {
                if (ws.getKey() == key) {
                    return ws;
                }
            }
            return null;
        }

        public int getKey() {
            return key;
        }
    }

    /**
     * Both fields are null until set; toString prints them as null in that case.
     */
    protected WifiState mWifiState;
    protected WifiError mWifiError;

    public WifiError getWifiError() {
        return mWifiError;
    }

    public WifiState getWifiState() {
        return mWifiState;
    }

    public void setWifiError(WifiError mWifiError) {
        this.mWifiError = mWifiError;
    }

    public void setWifiState(WifiState mWifiState) {
        this.mWifiState = mWifiState;
    }

    @Override
    public String toString() {
        // The printed label reads LinkWifiState, not the class name.
        return "LinkWifiState{" +
                "mWifiState=" + mWifiState +
                ", mWifiError=" + mWifiError +
                '}';
    }

    /**
     * Reads a JSON number as a key through fromKey.
     */
    public static class WifiStateDeserializer implements JsonDeserializer<WifiState> {
        @Override
        public WifiState deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // A value that is not an integer throws inside getAsInt and falls back to
            // Disconnected. An integer key with no match still returns null from fromKey.
            try {
                return WifiState.fromKey(json.getAsInt());
            } catch (Exception e) {
                return WifiState.Disconnected;
            }
        }
    }

    /**
     * Writes the constant's key, so Connected becomes 1. A null src would throw when getKey is
     * called.
     */
    public static class WifiStateSerializer implements JsonSerializer<WifiState> {
        @Override
        public JsonElement serialize(WifiState src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.getKey());
        }
    }

    /**
     * Same approach for WifiError: non-integer input falls back to None, and an unmatched integer
     * key returns null.
     */
    public static class WifiErrorDeserializer implements JsonDeserializer<WifiError> {
        @Override
        public WifiError deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            try {
                return WifiError.fromKey(json.getAsInt());
            } catch (Exception e) {
                return WifiError.None;
            }
        }
    }

    /**
     * Writes the error's key, so InvalidCredentials becomes 2.
     */
    public static class WifiErrorSerializer implements JsonSerializer<WifiError> {
        @Override
        public JsonElement serialize(WifiError src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.getKey());
        }
    }
}
