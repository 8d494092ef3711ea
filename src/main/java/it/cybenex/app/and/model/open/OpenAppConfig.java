/*
 * Keeps one process-wide OpenAppConfiguration, stored as JSON under a single key of a private
 * SharedPreferences file. get builds the instance on its first call, which loads and parses the
 * stored JSON. getConfig and isConfigLoaded read the cached object. setConfig replaces it, writes
 * it back and tells the caller whether the theme should be applied again, while deleteConfig
 * clears both the stored value and the cache. Loading and saving use the same Gson setup, limited
 * to @Expose fields with DateTime adapters, so what is written can be read back.
 */
package it.cybenex.app.and.model.open;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import it.cybenex.app.and.gson.DateTimeDeserializer;
import it.cybenex.app.and.gson.DateTimeSerializer;

import org.joda.time.DateTime;

public class OpenAppConfig {

    private static final String NAME = "OpenAppConfig";
    private static final String CONFIG = "config";

    protected OpenAppConfiguration config;

    protected static OpenAppConfig mInstance;

    /**
     * Any exception while reading or parsing is swallowed and leaves config null, which
     * isConfigLoaded then reports as false.
     */
    private OpenAppConfig(Context context) {
        try {
            SharedPreferences settings = context.getSharedPreferences(
                    NAME, Context.MODE_PRIVATE);
            String s = settings.getString(CONFIG, "");
            GsonBuilder gsonbuilder = new GsonBuilder();
            gsonbuilder.excludeFieldsWithoutExposeAnnotation();
            gsonbuilder.registerTypeAdapter(DateTime.class, new DateTimeDeserializer());
            gsonbuilder.registerTypeAdapter(DateTime.class, new DateTimeSerializer());
            Gson gson = gsonbuilder.create();
            config = gson.fromJson(s, OpenAppConfiguration.class);
        }
        catch (Exception e) {}
    }

    /**
     * Lazy singleton: only the first call's context is used for loading, and later calls return
     * the same instance whatever context they pass.
     */
    public static OpenAppConfig get(Context context) {
        if (mInstance == null) {
            mInstance = new OpenAppConfig(context);
        }
        return mInstance;
    }

    public void deleteConfig(Context context) {
        SharedPreferences settings = context.getSharedPreferences(
                NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(CONFIG);
        editor.apply();
        config = null;
    }

    public OpenAppConfiguration getConfig() {
        return config;
    }

    public boolean isConfigLoaded() {
        return config != null;
    }

    /**
     * Returns true when there was no previous config, or when the previous updateAt is set and
     * earlier than the new one. For example, a stored 10:00 and an incoming 11:00 give true, while
     * equal times or a stored null updateAt give false. The cache is replaced before the write,
     * and apply() writes asynchronously.
     */
    public boolean setConfig(Context context, OpenAppConfiguration conf) {
        boolean applyTheme = false;
        OpenAppConfiguration prevConfig = config;
        if (prevConfig == null || (prevConfig.getUpdateAt() != null && prevConfig.getUpdateAt().isBefore(conf.getUpdateAt()))) {
            applyTheme = true;
        }
        config = conf;
        String value = null;
        GsonBuilder gsonbuilder = new GsonBuilder();
        gsonbuilder.excludeFieldsWithoutExposeAnnotation();
        gsonbuilder.registerTypeAdapter(DateTime.class, new DateTimeDeserializer());
        gsonbuilder.registerTypeAdapter(DateTime.class, new DateTimeSerializer());
        Gson gson = gsonbuilder.create();
        value = gson.toJson(conf);
        SharedPreferences settings = context.getSharedPreferences(
                NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(CONFIG, value);
        editor.apply();
        return applyTheme;
    }

}
