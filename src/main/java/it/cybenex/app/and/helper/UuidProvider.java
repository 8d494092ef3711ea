/*
 * Returns a per-install identifier. The first time none can be read, it creates a random UUID and
 * saves it in the persistent AndroidStore.
 */
package it.cybenex.app.and.helper;

import android.content.Context;

import it.app3.android.ut.store.AndroidStore;

import java.util.UUID;

public class UuidProvider {
    protected static String keyName = "uuid_solo_key";
    protected static AndroidStore store = null;
    public static String getUuid(Context context) {
        // The store is built once from the first context given and reused after that.
        if (store == null) {
            store = new AndroidStore(context);
        }

        String uuid = null;
        try {
            uuid = (String) store.getValue(keyName, AndroidStore.StoreType.Persistent);
        } catch (Exception ex) {
            // pass
        }
        // A failed read is treated like a missing value, so a new UUID is generated and overwrites
        // the stored one.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            store.putValue(keyName, uuid, AndroidStore.StoreType.Persistent);
        }
        return uuid;
    }
}
