/*
 * Stores one flat list of VinciShare objects as a JSON string under its own key, loading it once
 * at init and replacing it whole in setShares. Unlike ShareStore, it keeps no split by state and
 * none of its methods are synchronized. get returns null until init has run.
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
import it.cybenex.app.and.model.ShareToken;
import it.cybenex.app.and.model.vinci.VinciShare;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Consider singleton class to manage storage ahd retrive the shares information
 */
public class VinciShareStore {

    protected static final String TAG = "VinciShareStore";
    protected static final String STORE_SHARES_KEY = "vinci_shares_data_key";

    public static final String INTENT_ACTION_DATA_CHANGED = "it.cybenex.app.and.open.vinci.share_store_data_changed";

    protected AndroidStore mAndroidStore;
    private static VinciShareStore mInstance;
    protected Gson mGson;

    /**
     * Has no initializer, so it stays null until loadData runs; after that it is null only if
     * setShares is given null.
     */
    protected ArrayList<VinciShare> mShares;


    public static VinciShareStore get() {
        return mInstance;
    }

    public static void init(Context context) {
        mInstance = new VinciShareStore(context);
        // Loading here means getShares returns the saved data from its first call on.
        mInstance.loadData();
    }

    private VinciShareStore(Context appContext) {

        mAndroidStore = new AndroidStore(appContext);

        // create custom deserializer
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Same adapter set as ShareStore, so both stores encode keys, dates, byte arrays and the
        // two enum types alike.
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


    public ArrayList<VinciShare> getShares() {
        // Returns the live list, not a copy; changes made through it reach storage only when
        // setShares is called.
        return mShares;
    }


    protected void loadData() {
        try {
            String jsonData = (String) mAndroidStore.getValue(STORE_SHARES_KEY, AndroidStore.StoreType.Persistent);
            // A missing stored value yields null from fromJson; any exception is only printed and
            // leaves mShares null, so the check below turns both cases into an empty list.
            mShares = mGson.fromJson(jsonData, new TypeToken<List<VinciShare>>() {}.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mShares == null) {
            mShares = new ArrayList<>();
        }
    }

    protected void notifyDataChanged(Context context) {
        // send info
        Intent intent = new Intent();
        intent.setAction(INTENT_ACTION_DATA_CHANGED);
        // No extras are sent; receivers call getShares to read the new list.
        context.sendBroadcast(intent);
    }

    /**
     * The list is saved before the broadcast, so a receiver that reloads from storage sees it; the
     * caller's list is kept by reference, not copied.
     */
    public void setShares(Context context, ArrayList<VinciShare> sharesReceived) {

        mShares = sharesReceived;
        // serialize data with GSON
        String jsonData = mGson.toJson(sharesReceived);

        // save data with AndroidStore
        mAndroidStore.putValue(STORE_SHARES_KEY, jsonData, AndroidStore.StoreType.Persistent);

        // notify data has changed
        notifyDataChanged(context);
    }
}
