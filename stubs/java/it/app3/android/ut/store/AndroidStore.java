// Stand-in of the outside helper library's AndroidStore, which can't be had: a key/value store
// over the app's SharedPreferences.
package it.app3.android.ut.store;

import android.content.Context;
import android.content.SharedPreferences;

public class AndroidStore {

    /** Persistent values outlive the process (SharedPreferences). */
    public enum StoreType {
        Persistent
    }

    private static final String PREFERENCES_NAME = "android_store";

    private final SharedPreferences preferences;

    /** Every instance shares the same preferences file. */
    public AndroidStore(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /** The stored value, or null when there is none. */
    public Object getValue(String key, StoreType type) {
        return preferences.getAll().get(key);
    }

    public void putValue(String key, String value, StoreType type) {
        preferences.edit().putString(key, value).apply();
    }

    public void removeValue(String key, StoreType type) {
        preferences.edit().remove(key).apply();
    }
}
