/*
 * Caches the base pro settings, an id and five colour strings, in a process-wide singleton backed
 * by a private SharedPreferences file. get builds the instance, which reads the stored values with
 * fallbacks. loadBaseProConfig fills them once from a bundled raw JSON resource, and only while
 * the id is 0. Along the way it calls TopicSubscriber.subscribeMobile with the id and
 * ThemeManager.applyHexColor with the primary colour. deleteConfig resets just the id, which lets
 * the next load run again.
 */
package it.cybenex.app.and.model.open;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import it.cybenex.app.and.ThemeManager;
import it.cybenex.app.and.gson.DateTimeDeserializer;
import it.cybenex.app.and.gson.DateTimeSerializer;
import it.cybenex.app.and.helper.TopicSubscriber;
import it.cybenex.app.and.open.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

import org.joda.time.DateTime;

public class OpenAppProConfig {

    private static final String NAME = "OpenAppProConfig";
    private static final String CONFIG_ID = "configId";

    private static final String CONFIG_PRIMARY_COLOR = "primaryColor";
    private static final String CONFIG_PRIMARY_DARK_COLOR = "primaryDarkColor";
    private static final String CONFIG_ACCENT_COLOR = "accentColor";
    private static final String CONFIG_TEXT_COLOR = "textColor";
    private static final String CONFIG_TEXT_HIGHLIGHT_COLOR = "textHighlightColor";

    /**
     * 0 means no base config has been loaded, and loadBaseProConfig does its work only while this
     * is 0.
     */
    protected long configId;

    /**
     * Cached copies of the stored colours. They hold fixed fallback strings until a load stores
     * real ones.
     */
    protected String configPrimaryColor;
    protected String configPrimaryDarkColor;
    protected String configAccentColor;
    protected String configTextColor;
    protected String configTextHighlightColor;

    protected static OpenAppProConfig mInstance;

    /**
     * Reads the id and colours with fallbacks: id 0, #AAA for primary and dark, and #000 for the
     * other three. An exception partway through leaves the remaining fields at their Java
     * defaults.
     */
    private OpenAppProConfig(Context context) {
        try {
            SharedPreferences settings = context.getSharedPreferences(
                    NAME, Context.MODE_PRIVATE);
            configId = settings.getLong(CONFIG_ID,0);
            configPrimaryColor=settings.getString(CONFIG_PRIMARY_COLOR,"#AAA");
            configPrimaryDarkColor=settings.getString(CONFIG_PRIMARY_DARK_COLOR,"#AAA");
            configAccentColor=settings.getString(CONFIG_ACCENT_COLOR,"#000");
            configTextColor=settings.getString(CONFIG_TEXT_COLOR,"#000");
            configTextHighlightColor=settings.getString(CONFIG_TEXT_HIGHLIGHT_COLOR,"#000");
        }
        catch(Exception e) {}
    }

    /**
     * Lazy singleton: the first call's context decides which preferences are read.
     */
    public static OpenAppProConfig get(Context context) {
        if (mInstance == null) {
            mInstance = new OpenAppProConfig(context);
        }
        return mInstance;
    }

    /**
     * Clears only the stored id and resets the cached one to 0. The colours stay, and the next
     * loadBaseProConfig reloads them from the resource.
     */
    public void deleteConfig(Context context) {
        SharedPreferences settings = context.getSharedPreferences(
                NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(CONFIG_ID);
        editor.apply();
        configId = 0;
    }

    public String getAccentColor() {
        return configAccentColor;
    }

    public long getConfigId() {
        return configId;
    }

    public String getPrimaryColor() {
        return configPrimaryColor;
    }

    public String getTextColor() {
        return configTextColor;
    }

    public String getTextHighlightColor() {
        return configTextHighlightColor;
    }

    /**
     * Returns true only when this call loaded the resource. An existing id or any exception gives
     * false.
     */
    public boolean loadBaseProConfig(Activity activity) {
        try {
            if (configId!=0) {
                return false;
            }
            // The resource is read fully into a string as UTF-8, 1024 characters at a time, and
            // the stream is closed even if reading fails.
            InputStream is = activity.getResources().openRawResource(R.raw.open);
            Writer writer = new StringWriter();
            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                is.close();
            }
            String conf = writer.toString();

            Gson gson;
            GsonBuilder gsonbuilder = new GsonBuilder();
            gsonbuilder.excludeFieldsWithoutExposeAnnotation();
            gsonbuilder.registerTypeAdapter(DateTime.class, new DateTimeDeserializer());
            gsonbuilder.registerTypeAdapter(DateTime.class, new DateTimeSerializer());
            gson = gsonbuilder.create();
            OpenAppProBaseConfiguration oaconf = gson.fromJson(conf, OpenAppProBaseConfiguration.class);
            // Unboxes the Long id, so a missing id throws a NullPointerException here and the load
            // ends with false.
            configId = oaconf.getId();
            // The subscription and theme calls run before anything is persisted, so an exception
            // in either one skips storing the colours.
            TopicSubscriber topicSubscriber = new TopicSubscriber();
            topicSubscriber.subscribeMobile(activity, oaconf.getId(), null);
            ThemeManager.applyHexColor(activity, oaconf.getPrimaryColor());
            SharedPreferences settings = activity.getSharedPreferences(
                    NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putLong(CONFIG_ID, configId);
            editor.putString(CONFIG_PRIMARY_COLOR,oaconf.getPrimaryColor());
            editor.putString(CONFIG_PRIMARY_DARK_COLOR,oaconf.getPrimaryDarkColor());
            editor.putString(CONFIG_ACCENT_COLOR,oaconf.getAccentColor());
            editor.putString(CONFIG_TEXT_COLOR,oaconf.getTextColor());
            editor.putString(CONFIG_TEXT_HIGHLIGHT_COLOR,oaconf.getTextHighlightColor());
            // commit() writes synchronously, so the values are saved before the cached fields
            // change and the method returns true.
            editor.commit();
            configPrimaryColor=oaconf.getPrimaryColor();
            configPrimaryDarkColor=oaconf.getPrimaryDarkColor();
            configAccentColor=oaconf.getAccentColor();
            configTextColor=oaconf.getTextColor();
            configTextHighlightColor=oaconf.getTextHighlightColor();
            return true;

        }
        catch(Exception e) {
            e.printStackTrace();
            return false;
        }

    }

}
