/*
 * Caches ShareDeviceLink entries in one list behind a single instance, which initIfNeeded creates
 * and fills at once from a persistent AndroidStore key holding Gson JSON. Removals write the
 * remaining list back to that key. setSharesDeviceLinkReceived replaces the whole list, saves it
 * and broadcasts INTENT_ACTION_DATA_CHANGED. get returns null until initIfNeeded has run.
 */
package it.cybenex.app.and.db;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import it.app3.android.ut.store.AndroidStore;
import it.cybenex.app.and.gson.ByteArrayDeserializer;
import it.cybenex.app.and.gson.ByteArraySerializer;
import it.cybenex.app.and.gson.DateTimeDeserializer;
import it.cybenex.app.and.gson.DateTimeSerializer;
import it.cybenex.app.and.model.link.ShareDeviceLink;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;

public class ShareDeviceLinkStore {

    public static final String INTENT_ACTION_DATA_CHANGED = "it.cybenex.app.and.open.share_dev_link_store_data_changed";

    protected static final String TAG = "ShareDeviceLinkStore";

    protected static final String STORE_SHARES_DEV_LINK_KEY = "shares_dev_link_data_key";

    private static ShareDeviceLinkStore mInstance = null;

    protected Gson mGson = null;
    protected AndroidStore mAndroidStore = null;

    /**
     * Null until loadData runs. After that it holds a list, since loadData and
     * setSharesDeviceLinkReceived both turn null into an empty one.
     */
    protected ArrayList<ShareDeviceLink> mShares = null;

    private ShareDeviceLinkStore(Context context) {

        mAndroidStore = new AndroidStore(context);

        GsonBuilder builder = new GsonBuilder();

        builder.registerTypeAdapter(DateTime.class, new DateTimeDeserializer());
        builder.registerTypeAdapter(DateTime.class, new DateTimeSerializer());

        builder.registerTypeAdapter(byte[].class, new ByteArrayDeserializer());
        builder.registerTypeAdapter(byte[].class, new ByteArraySerializer());

        mGson = builder.create();
    }

    public static ShareDeviceLinkStore get() {
        return mInstance;
    }

    public static void initIfNeeded(Context context) {
        if (mInstance == null) {
            mInstance = new ShareDeviceLinkStore(context);
            mInstance.loadData();
        }
    }

    public ArrayList<ShareDeviceLink> getSharesDeviceLink() {
        return mShares;
    }

    protected synchronized void loadData() {
        try {

            String data = (String) mAndroidStore.getValue(STORE_SHARES_DEV_LINK_KEY, AndroidStore.StoreType.Persistent);

            // For a List type Gson builds an ArrayList, which fits the field type. A null string
            // or a failed parse leaves mShares null, and the fallback below then sets an empty
            // list.
            Type listType = new TypeToken<List<ShareDeviceLink>>() {
            }.getType();
            mShares = mGson.fromJson(data, listType);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (mShares == null) {
            mShares = new ArrayList<>();
        }
    }

    /**
     * There is no null check here, unlike in DeviceStore, so the context must be non-null.
     */
    protected void notifyDataChanged(Context context) {
        Intent intent = new Intent();
        intent.setAction(INTENT_ACTION_DATA_CHANGED);
        context.sendBroadcast(intent);
    }

    public void removeAll() {
        mShares.clear();
        mAndroidStore.removeValue(STORE_SHARES_DEV_LINK_KEY, AndroidStore.StoreType.Persistent);
    }

    /**
     * Removes the first share whose id matches, saves and returns true. When none matches it
     * returns false and saves nothing. It sends no broadcast.
     */
    public boolean removeShareDeviceLink(long idShare) {

        ShareDeviceLink toDel = null;

        for (ShareDeviceLink share : mShares) {
            if (share.getId() == idShare) {
                toDel = share;
                break;
            }
        }

        if (toDel != null) {
            mShares.remove(toDel);
            saveShares();
            return true;
        }

        return false;
    }

    public boolean removeShareDeviceLinkByDeviceSerial(int deviceSerial) {

        // Returns as soon as the list changes, so the iterator never advances past a modification.
        // Each call removes only the first share with that serial.
        for(Iterator<ShareDeviceLink> iterator = getSharesDeviceLink().iterator(); iterator.hasNext();) {
            ShareDeviceLink share = iterator.next();
            if (share.getDeviceSerial() == deviceSerial) {
                mShares.remove(share);
                saveShares();
                return true;
            }
        }

        return false;
    }

    protected void saveShares() {
        // Saved through a HashSet, so equal entries are written once and in set order. The output
        // is still a JSON array, which loadData reads back as a list.
        String data = mGson.toJson(new HashSet<>(mShares));
        mAndroidStore.putValue(STORE_SHARES_DEV_LINK_KEY, data, AndroidStore.StoreType.Persistent);
    }

    /**
     * Keeps the caller's list itself as the cache and writes it in its given order, unlike
     * saveShares. A null argument becomes an empty list before saving.
     */
    public synchronized void setSharesDeviceLinkReceived(Context context, ArrayList<ShareDeviceLink> shares) {

        mShares = shares;

        if (mShares == null) {
            mShares = new ArrayList<>();
        }

        String data = mGson.toJson(mShares);
        mAndroidStore.putValue(STORE_SHARES_DEV_LINK_KEY, data, AndroidStore.StoreType.Persistent);

        notifyDataChanged(context);
    }
}
