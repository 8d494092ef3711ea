/*
 * Keeps the shares received by the app in memory and in persistent storage as one JSON string
 * under STORE_SHARES_KEY, and splits them into a New list and a ToDelete list by each share's
 * state. init builds the single instance and loads the saved JSON, and get returns null until init
 * has run. setSharesReceived replaces the whole list, saves it, rebuilds both state lists and then
 * broadcasts INTENT_ACTION_DATA_CHANGED so listeners read the lists again.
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
import it.cybenex.app.and.gson.PrivateKeyDeserializer;
import it.cybenex.app.and.gson.PrivateKeySerializer;
import it.cybenex.app.and.gson.PublicKeyDeserializer;
import it.cybenex.app.and.gson.PublicKeySerializer;
import it.cybenex.app.and.model.SecurityData;
import it.cybenex.app.and.model.Share;
import it.cybenex.app.and.model.ShareToken;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class ShareStore {

    protected static final String TAG = "ShareStore";
    protected static final String STORE_SHARES_KEY = "shares_data_key";

    public static final String INTENT_ACTION_DATA_CHANGED = "it.cybenex.app.and.open.share_store_data_changed";

    protected AndroidStore mAndroidStore;
    private static ShareStore mInstance;
    protected Gson mGson;

    /**
     * Full list as last loaded or received. mSharesNew and mSharesToDelete hold references to its
     * own elements, which the removal methods rely on.
     */
    protected ArrayList<Share> mShares = new ArrayList<>();
    protected ArrayList<Share> mSharesNew = new ArrayList<>();
    protected ArrayList<Share> mSharesToDelete = new ArrayList<>();

    public static ShareStore get() {
        return mInstance;
    }

    public static void init(Context context) {
        mInstance = new ShareStore(context);
        // Loading right after construction means get never hands out an instance with empty state
        // lists while saved data exists; a second init replaces the instance and reloads from
        // storage.
        mInstance.loadData();
    }

    private ShareStore(Context appContext) {

        mAndroidStore = new AndroidStore(appContext);

        // create custom deserializer
        GsonBuilder gsonBuilder = new GsonBuilder();
        // A deserializer and a serializer are registered separately for each type, and Gson
        // combines them so the type is handled in both directions; VinciShareStore builds the same
        // set, so a change to the stored format concerns both stores.
        gsonBuilder.registerTypeAdapter(ShareToken.ShareType.class, new ShareToken.ShareTypeDeserializer());
        gsonBuilder.registerTypeAdapter(ShareToken.ShareType.class, new ShareToken.ShareTypeSerializer());
        gsonBuilder.registerTypeAdapter(SecurityData.UserType.class, new SecurityData.UserTypeDeserializer());
        gsonBuilder.registerTypeAdapter(SecurityData.UserType.class, new SecurityData.UserTypeSerializer());
        gsonBuilder.registerTypeAdapter(DateTime.class, new DateTimeDeserializer());
        gsonBuilder.registerTypeAdapter(DateTime.class, new DateTimeSerializer());
        gsonBuilder.registerTypeAdapter(PrivateKey.class, new PrivateKeyDeserializer());
        gsonBuilder.registerTypeAdapter(PrivateKey.class, new PrivateKeySerializer());
        gsonBuilder.registerTypeAdapter(PublicKey.class, new PublicKeyDeserializer());
        gsonBuilder.registerTypeAdapter(PublicKey.class, new PublicKeySerializer());
        gsonBuilder.registerTypeAdapter(byte[].class, new ByteArrayDeserializer());
        gsonBuilder.registerTypeAdapter(byte[].class, new ByteArraySerializer());
        mGson = gsonBuilder.create();

    }

    public void addShareToDelete(Share shareToDelete) {
        // The share is added only to the in-memory list; analizeSharesReceived clears and rebuilds
        // this list from mShares, so an entry added here does not outlast the next load or
        // setSharesReceived unless its state is ToDelete.
        mSharesToDelete.add(shareToDelete);
    }

    protected void analizeSharesReceived() {

        // divide shares in array depending on the state
        mSharesNew.clear();
        mSharesToDelete.clear();

        // Shares in any other state go into neither list. Example: states New, ToDelete, New and a
        // third state give two shares in mSharesNew and one in mSharesToDelete.
        for (Share share: mShares) {
            if (Share.State.New == share.getState()) {
                mSharesNew.add(share);
            } else if (Share.State.ToDelete == share.getState()){
                mSharesToDelete.add(share);
            }
        }
    }

    /**
     * Returns a copy, taken while no rebuild of the lists runs, so callers on other threads can
     * walk it while shares arrive.
     */
    public synchronized ArrayList<Share> getSharesNew() {
        return new ArrayList<>(mSharesNew);
    }

    public ArrayList<Share> getSharesToDelete() {
        return mSharesToDelete;
    }

    /**
     * Returns a new list, empty when no queued share has that serial; the queue itself is left
     * unchanged.
     */
    public synchronized ArrayList<Share> getSharesToDeleteBySerial(int deviceSerial) {
        ArrayList<Share> duplicateSharesToDelete = new ArrayList<>();
        for (Share share : mSharesToDelete) {
            if (share.getDeviceSerial() == deviceSerial) {
                duplicateSharesToDelete.add(share);
            }
        }
        return duplicateSharesToDelete;
    }

    protected synchronized void loadData() {
        try {
            String jsonData = (String) mAndroidStore.getValue(STORE_SHARES_KEY, AndroidStore.StoreType.Persistent);
            // A missing value makes fromJson return null, which is handled below; a read or parse
            // failure, including a stored value that is not a String, is only printed and leaves
            // mShares as it was.
            mShares = mGson.fromJson(jsonData, new TypeToken<List<Share>>() {}.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mShares == null) {
            mShares = new ArrayList<>();
        }
        analizeSharesReceived();
    }

    protected void notifyDataChanged(Context context) {
        // send info
        Intent intent = new Intent();
        intent.setAction(INTENT_ACTION_DATA_CHANGED);
        // The intent carries only the action, so receivers read the lists back from this store.
        context.sendBroadcast(intent);
    }

    /**
     * Removes only the first share with that id from the New list, and from the saved shares, so
     * that it stays gone when the lists are rebuilt.
     */
    public synchronized boolean removeShareNew(long share_id) {
        Share sel_share = null;
        for (Share share : mSharesNew) {
            if (share.getId() == share_id) {
                sel_share = share;
                break;
            }
        }
        if (sel_share != null) {
            mSharesNew.remove(sel_share);
            // remove matches by equals; it finds the share because sel_share is the very object
            // analizeSharesReceived took from mShares.
            mShares.remove(sel_share);
            mAndroidStore.putValue(STORE_SHARES_KEY, mGson.toJson(mShares), AndroidStore.StoreType.Persistent);
            return true;

        }
        return false;
    }

    /**
     * Returns true when the id is found in mSharesToDelete, in mShares or in both, and each list
     * loses at most its first match. The saved JSON is not rewritten here, so a later loadData
     * reads the share back.
     */
    public synchronized boolean removeShareToDelete(long share_id) {

        boolean ret = false;

        Share sel_share = null;
        for (Share share : mSharesToDelete) {
            if (share.getId() == share_id) {
                sel_share = share;
                break;
            }
        }
        if (sel_share != null) {
            mSharesToDelete.remove(sel_share);
            ret = true;
        }

        Share my_sel_share = null;
        for (Share share : mShares) {
            if (share.getId() == share_id) {
                my_sel_share = share;
                break;
            }
        }
        if (my_sel_share != null) {
            mShares.remove(my_sel_share);
            ret = true;
        }

        return ret;
    }

    /**
     * Saving comes before the rebuild and the broadcast comes last, so a receiver calling
     * getSharesNew sees the new lists; being synchronized, it never overlaps a copy taken by
     * getSharesNew.
     */
    public synchronized void setSharesReceived(Context context, ArrayList<Share> sharesReceived) {

        // The caller's list itself is kept, not a copy, so later changes the caller makes to it
        // show up in mShares.
        mShares = sharesReceived;

        // serialize data with GSON
        String jsonData = mGson.toJson(sharesReceived);

        // save data with AndroidStore
        mAndroidStore.putValue(STORE_SHARES_KEY, jsonData, AndroidStore.StoreType.Persistent);

        // create custom arrays depending on state
        analizeSharesReceived();

        // notify data has changed
        notifyDataChanged(context);
    }
}
