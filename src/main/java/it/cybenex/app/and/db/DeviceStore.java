/*
 * Keeps the app's known control devices in three in-memory lists, one each for DeviceSolo,
 * DeviceDory and DeviceLink, behind a single instance that init creates and get returns. Each list
 * is read lazily from its own persistent AndroidStore key as Gson JSON. After every change the
 * whole list is written back to that key. Lookups, listings and writes call loadDataIfNeeded
 * first, so the lists are filled from storage before they are searched or changed. addOrUpdate and
 * a successful remove send the INTENT_ACTION_DATA_CHANGED broadcast so other components can
 * refresh.
 */
package it.cybenex.app.and.db;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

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
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.model.DeviceDory;
import it.cybenex.app.and.model.DeviceSolo;
import it.cybenex.app.and.model.SecurityData;
import it.cybenex.app.and.model.ShareToken;
import it.cybenex.app.and.model.link.DeviceLink;
import it.cybenex.app.and.request.link.LinkWifiInfo;

import java.lang.reflect.Type;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.joda.time.DateTime;

public class DeviceStore {
    /**
     * Action of the broadcast sent by notifyDataChanged after addOrUpdate or a remove that found
     * its device; removeAll does not send it.
     */
    public static final String INTENT_ACTION_DATA_CHANGED = "it.cybenex.app.and.open.db.device_store_data_changed";

    protected static final String TAG = "DeviceStore";

    /**
     * Each device kind is persisted as one JSON string under its own key, so saving one kind never
     * rewrites the other two.
     */
    protected static final String STORE_GATEDEVICE_KEY = "gate_device_store_key";
    protected static final String STORE_LOCKDEVICE_KEY = "lock_device_store_key";
    protected static final String STORE_LINKDEVICE_KEY = "link_device_store_key";

    /**
     * Stays null until init runs, and get returns this field as it is, so a caller that reaches
     * get before init receives null.
     */
    private static DeviceStore mInstance = null;

    protected Gson mGson = null;
    protected AndroidStore mAndroidStore = null;

    /**
     * Filled by loadDataIfNeeded and kept in step with storage by the matching save method after
     * each change.
     */
    protected ArrayList<DeviceSolo> mDeviceSolos = new ArrayList<>();
    protected ArrayList<DeviceDory> mDeviceDories = new ArrayList<>();
    protected ArrayList<DeviceLink> mDeviceLinks = new ArrayList<>();


    /**
     * Private so that the instance comes from init. It builds one Gson that every load and save
     * shares, with custom adapters so these enum, DateTime, key and byte array types round-trip
     * through the stored JSON.
     */
    private DeviceStore(Context context) {

        mAndroidStore = new AndroidStore(context);

        GsonBuilder builder = new GsonBuilder();

        // Each type has its deserializer and serializer registered separately, and Gson uses the
        // pair together, so reading back what a save wrote goes through the matching adapter.
        builder.registerTypeAdapter(ShareToken.ShareType.class, new ShareToken.ShareTypeDeserializer());
        builder.registerTypeAdapter(ShareToken.ShareType.class, new ShareToken.ShareTypeSerializer());

        builder.registerTypeAdapter(SecurityData.UserType.class, new SecurityData.UserTypeDeserializer());
        builder.registerTypeAdapter(SecurityData.UserType.class, new SecurityData.UserTypeSerializer());

        builder.registerTypeAdapter(DateTime.class, new DateTimeDeserializer());
        builder.registerTypeAdapter(DateTime.class, new DateTimeSerializer());

        builder.registerTypeAdapter(PrivateKey.class, new PrivateKeyDeserializer());
        builder.registerTypeAdapter(PrivateKey.class, new PrivateKeySerializer());

        builder.registerTypeAdapter(PublicKey.class, new PublicKeyDeserializer());
        builder.registerTypeAdapter(PublicKey.class, new PublicKeySerializer());

        builder.registerTypeAdapter(byte[].class, new ByteArrayDeserializer());
        builder.registerTypeAdapter(byte[].class, new ByteArraySerializer());

        /**** Link Data ****/
        builder.registerTypeAdapter(LinkWifiInfo.WifiState.class, new LinkWifiInfo.WifiStateSerializer());
        builder.registerTypeAdapter(LinkWifiInfo.WifiState.class, new LinkWifiInfo.WifiStateDeserializer());
        builder.registerTypeAdapter(LinkWifiInfo.WifiError.class, new LinkWifiInfo.WifiErrorSerializer());
        builder.registerTypeAdapter(LinkWifiInfo.WifiError.class, new LinkWifiInfo.WifiErrorDeserializer());
        mGson = builder.create();

    }


    public static DeviceStore get() {
        return mInstance;
    }

    /**
     * Creates the instance only on the first call. Later calls ignore their context, so the
     * AndroidStore stays bound to the first context passed.
     */
    public static void init(Context context) {
        if (mInstance == null) {
            mInstance = new DeviceStore(context);
        }
    }

    /**
     * Thrown by addOrUpdate for a null device or one of none of the three stored kinds, before any
     * data is loaded or saved.
     */
    public class InvalidDeviceException extends RuntimeException {
        public InvalidDeviceException() {
            super();
        }
    }

    /**
     * Validates the device, loads the lists if they are all empty, and routes the device by its
     * runtime class to the matching list, which is saved at once. It then broadcasts the change.
     * The type check runs first, so an unsupported device fails without touching storage.
     */
    public synchronized void addOrUpdate(Context context, ControlDevice device) {
        // Makes sure the singleton exists; it never replaces an instance that already exists.
        init(context);

        if (device == null) {
            throw new InvalidDeviceException();
        }
        if ((!(device instanceof DeviceSolo)) && (!(device instanceof DeviceDory)) && (!(device instanceof DeviceLink))) {
            throw new InvalidDeviceException();
        }

        loadDataIfNeeded();

        // The first instanceof that matches wins, so a device goes into exactly one list.
        if (device instanceof DeviceSolo) {
            addOrUpdateDeviceGate((DeviceSolo) device);
        } else if (device instanceof DeviceDory) {
            addOrUpdateDeviceLock((DeviceDory) device);
        }else if (device instanceof DeviceLink) {
            addOrUpdateDeviceLink((DeviceLink) device);
        }

        notifyDataChanged(context);
    }

    /**
     * Matches on equals, not identity. An equal entry is replaced in place so the list order
     * holds; otherwise the device is appended. Example: with [A, B, C] and a device equal to B,
     * the loop stops at idx 1, B is removed and the new object is inserted at 1, giving [A, B',
     * C]. The whole list is then saved.
     */
    protected synchronized void addOrUpdateDeviceGate(DeviceSolo device) {
        if (device == null) return;

        boolean add = true;
        int idx = 0;

        // idx counts every slot, null ones included, so it is still the real list index when the
        // loop breaks.
        for (DeviceSolo d : mDeviceSolos) {
            if ((d != null) && d.equals(device)) {
                add = false;
                break;
            }
            idx++;
        }


        if (!add) {
            // update
            mDeviceSolos.remove(idx);
            mDeviceSolos.add(idx, device);
        } else {
            // add
            mDeviceSolos.add(device);
        }

        saveDeviceGates();
    }
    /**
     * Same replace-or-append rule as addOrUpdateDeviceGate, applied to the link list and followed
     * by saveDeviceLinks.
     */
    protected void addOrUpdateDeviceLink(DeviceLink device) {
        if (device == null) return;

        boolean add = true;
        int idx = 0;

        for (DeviceLink d : mDeviceLinks) {
            if ((d != null) && d.equals(device)) {
                add = false;
                break;
            }
            idx++;
        }


        if (!add) {
            // update
            mDeviceLinks.remove(idx);
            mDeviceLinks.add(idx, device);
        } else {
            // add
            mDeviceLinks.add(device);
        }
        saveDeviceLinks();
    }
    /**
     * Same replace-or-append rule as addOrUpdateDeviceGate, applied to the DeviceDory list and
     * followed by saveDeviceLocks.
     */
    protected synchronized void addOrUpdateDeviceLock(DeviceDory device) {
        if (device == null) return;

        boolean add = true;
        int idx = 0;

        for (DeviceDory d : mDeviceDories) {
            if ((d != null) && d.equals(device)) {
                add = false;
                break;
            }
            idx++;
        }


        if (!add) {
            // update
            mDeviceDories.remove(idx);
            mDeviceDories.add(idx, device);
        } else {
            // add
            mDeviceDories.add(device);
        }

        saveDeviceLocks();
    }

    /**
     * Searches solos, then dories, then links, and returns the first device whose address equals
     * the argument. A null address or no match gives null. If devices of two kinds share an
     * address, the one found earlier in that order is returned.
     */
    public synchronized ControlDevice getByAddress(String address){
        if (address == null)
            return null;

        loadDataIfNeeded();

        for (ControlDevice d : mDeviceSolos) {
            if (d != null && address.equals(d.getAddress())) {
                return d;
            }
        }

        for (ControlDevice d : mDeviceDories) {
            if (d != null && address.equals(d.getAddress())) {
                return d;
            }
        }
        for (ControlDevice d : mDeviceLinks) {
            if (d != null && address.equals(d.getAddress())) {
                return d;
            }
        }

        return null;
    }

    /**
     * Same search order as getByAddress, matched on the integer serial; with no match it returns
     * null.
     */
    public synchronized ControlDevice getBySerial(int deviceSerial) {
        loadDataIfNeeded();

        for (ControlDevice d : mDeviceSolos) {
            if (d != null && deviceSerial == d.getSerial()) {
                return d;
            }
        }

        for (ControlDevice d : mDeviceDories) {
            if (d != null && deviceSerial == d.getSerial()) {
                return d;
            }
        }
        for (ControlDevice d : mDeviceLinks) {
            if (d != null && deviceSerial == d.getSerial()) {
                return d;
            }
        }

        return null;
    }

    /**
     * Builds a new list in solo, dory, link order. It skips nulls and any device equal to one
     * already added, so equal devices from different kinds appear once. The contains check makes
     * this quadratic in the device count.
     */
    public synchronized List<ControlDevice> getDevices() {
        loadDataIfNeeded();

        List<ControlDevice> res = new ArrayList<>();
        for (ControlDevice d : mDeviceSolos) {
            if ((d != null) && !res.contains(d))
                res.add(d);
        }

        for (ControlDevice d : mDeviceDories) {
            if ((d != null) && !res.contains(d))
                res.add(d);
        }
        for (ControlDevice d : mDeviceLinks) {
            if ((d != null) && !res.contains(d))
                res.add(d);
        }
        return res;
    }
    /**
     * Returns the store's own list rather than a copy, so callers see later updates, and changes
     * they make themselves are not passed through saveDeviceLinks.
     */
    public List<DeviceLink> getLinkDevices(){
        loadDataIfNeeded();
        return mDeviceLinks;
    }

    /**
     * Triggers a load first, so it reports on persisted devices even when no other call has run
     * yet.
     */
    public boolean isEmpty() {
        loadDataIfNeeded();
        return (mDeviceSolos.isEmpty() && mDeviceDories.isEmpty() && mDeviceLinks.isEmpty());
    }

    /**
     * Reads storage only while all three lists are empty. Once any device is cached, storage is
     * not read again, while an empty store is read again on each call. Each kind loads in its own
     * try block, so unreadable JSON under one key leaves only that list empty and the other kinds
     * still load. Data is decoded as a HashSet, so the order after loading follows set iteration
     * rather than the order of earlier saves.
     */
    protected synchronized void loadDataIfNeeded() {

        if (mDeviceSolos.isEmpty() && mDeviceDories.isEmpty() && mDeviceLinks.isEmpty()) {

            HashSet<DeviceSolo> deviceGates = null;
            HashSet<DeviceDory> deviceLocks = null;
            HashSet<DeviceLink> deviceLinks = null;
            try {
                String data = (String) mAndroidStore.getValue(STORE_GATEDEVICE_KEY, AndroidStore.StoreType.Persistent);
                Type typeOfT = new TypeToken<HashSet<DeviceSolo>>() {
                }.getType();
                // When the stored string is null, Gson returns null, and the check below then
                // leaves the list empty.
                deviceGates = mGson.fromJson(data, typeOfT);

                if (deviceGates != null) {
                    // Null elements in the decoded set are dropped before they reach the cache.
                    for (DeviceSolo device : deviceGates) {
                        if (device != null) {
                            mDeviceSolos.add(device);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                String data = (String) mAndroidStore.getValue(STORE_LOCKDEVICE_KEY, AndroidStore.StoreType.Persistent);
                Type typeOfT = new TypeToken<HashSet<DeviceDory>>() {
                }.getType();
                deviceLocks = mGson.fromJson(data, typeOfT);

                if (deviceLocks != null) {
                    for (DeviceDory device : deviceLocks) {
                        if (device != null) {
                            mDeviceDories.add(device);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                String dataLinks = (String) mAndroidStore.getValue(STORE_LINKDEVICE_KEY, AndroidStore.StoreType.Persistent);
                // the stored data may hold key material, so only its size is logged
                Log.d(TAG,"dataLinks: "+(dataLinks != null ? dataLinks.length() : 0)+" chars");
                Type typeOfT = new TypeToken<HashSet<DeviceLink>>() {
                }.getType();
                deviceLinks = mGson.fromJson(dataLinks, typeOfT);

                if (deviceLinks != null) {
                    for (DeviceLink device : deviceLinks) {
                        if (device != null) {
                            mDeviceLinks.add(device);
                        }
                    }
                }else {
                    Log.d(TAG,"linkDevices null ");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * A null context skips the broadcast without error, so remove works when no context is passed.
     */
    protected void notifyDataChanged(Context context) {
        if (context != null) {
            Intent intent = new Intent();
            intent.setAction(INTENT_ACTION_DATA_CHANGED);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Searches solos, then dories, then links, each from its end, and removes the first entry
     * equal to the argument. It then saves only the list it changed and broadcasts. At most one
     * entry is removed per call, and when nothing matches there is no save and no broadcast.
     */
    public synchronized void remove(Context context, ControlDevice device) {
        if (device == null) {
            return;
        }

        loadDataIfNeeded();

        for (int i = mDeviceSolos.size() - 1; i >= 0; i--) {
            if (device.equals(mDeviceSolos.get(i))) {
                mDeviceSolos.remove(i);
                saveDeviceGates();
                notifyDataChanged(context);
                return;
            }
        }

        for (int i = mDeviceDories.size() - 1; i >= 0; i--) {
            if (device.equals(mDeviceDories.get(i))) {
                mDeviceDories.remove(i);
                saveDeviceLocks();
                notifyDataChanged(context);
                return;
            }
        }
        for (int i = mDeviceLinks.size() - 1; i >= 0; i--) {
            if (device.equals(mDeviceLinks.get(i))) {
                mDeviceLinks.remove(i);
                saveDeviceLinks();
                notifyDataChanged(context);
                return;
            }
        }
    }

    /**
     * Empties the cache and deletes all three keys, so the next loadDataIfNeeded finds nothing.
     * Unlike remove, it sends no broadcast and needs no context.
     */
    public synchronized void removeAll() {
        mDeviceSolos.clear();
        mDeviceDories.clear();
        mDeviceLinks.clear();
        mAndroidStore.removeValue(STORE_GATEDEVICE_KEY, AndroidStore.StoreType.Persistent);
        mAndroidStore.removeValue(STORE_LOCKDEVICE_KEY, AndroidStore.StoreType.Persistent);
        mAndroidStore.removeValue(STORE_LINKDEVICE_KEY, AndroidStore.StoreType.Persistent);
    }

    /**
     * Writes the whole list as a JSON array built from a HashSet, so entries equal to each other
     * are stored once, in set order rather than list order.
     */
    protected synchronized void saveDeviceGates() {
        if (mDeviceSolos == null)
            mDeviceSolos = new ArrayList<>();

        String data = mGson.toJson(new HashSet<>(mDeviceSolos));
        mAndroidStore.putValue(STORE_GATEDEVICE_KEY, data, AndroidStore.StoreType.Persistent);
    }
    /**
     * Same as saveDeviceGates, for the link list and its key.
     */
    protected synchronized void saveDeviceLinks() {
        if (mDeviceLinks == null)
            mDeviceLinks = new ArrayList<>();

        String data = mGson.toJson(new HashSet<>(mDeviceLinks));
        mAndroidStore.putValue(STORE_LINKDEVICE_KEY, data, AndroidStore.StoreType.Persistent);
    }

    /**
     * Same as saveDeviceGates, for the DeviceDory list and its key.
     */
    protected synchronized void saveDeviceLocks() {
        if (mDeviceDories == null)
            mDeviceDories = new ArrayList<>();

        String data = mGson.toJson(new HashSet<>(mDeviceDories));
        mAndroidStore.putValue(STORE_LOCKDEVICE_KEY, data, AndroidStore.StoreType.Persistent);
    }

}
