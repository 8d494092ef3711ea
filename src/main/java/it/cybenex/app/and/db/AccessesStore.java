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
import it.cybenex.app.and.model.AccessLog;
import it.cybenex.app.and.model.SecurityData;
import it.cybenex.app.and.model.ShareToken;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Singleton that keeps the access log as one JSON array under STORE_ACCESSES_KEY. Every public
 * method reloads from AndroidStore first, so the store, not mAccesses, is the source of truth.
 */
public class AccessesStore {

    /**
     * Identificatore di tutto il blocco dati "AccessesStore". Viene usato per scrivere/leggere i dati all'interno di AndroidStore
     */
    protected static final String STORE_ACCESSES_KEY = "accesses_store_key";

    /**
     * Tag solo per effettuare logging delle operazioni in ambiente di sviluppo
     */
    protected static final String TAG = "AccessesStore";

    /**
     * Istanza globale di AccessesStore
     */
    private static AccessesStore mInstance;

    /**
     * Comando d'intent per informare che i dati della collezione di accessi sono stati cambiati
     */
    public static final String INTENT_ACTION_DATA_CHANGED =
            "it.cybenex.app.and.open.db.accesses_store_data_changed";

    /**
     * Riferimento all'AndroidStore per leggere e scrivere dati nella persistenza locale
     */
    protected AndroidStore mAndroidStore;

    /**
     * Cache refilled by loadData. getAll returns this same instance, so a later load clears and
     * refills the list the caller holds.
     */
    protected ArrayList<AccessLog> mAccesses;

    private Gson mGson;

    /**
     * Costruttore interno della classe, è volutamente PRIVATO, per sfruttare il pattern Singleton
     */
    private AccessesStore(Context context) {
        mAccesses = new ArrayList<>();

        // Creo il riferimento all'AndroidStore
        mAndroidStore = new AndroidStore(context);

        // Inizializzo il riferimento a Gson
        GsonBuilder builder = new GsonBuilder();
        // Each type gets both a deserializer and a serializer, so reads and writes go through the
        // app's adapters instead of Gson reflection. ControlUserStore registers the same set.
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
        mGson = builder.create();
    }

    /**
     * Api per prelevare l'istanza singleton di AccessesStore da qualunque punto dell'applicazione
     * @return Istanza di AccessesStore
     */
    public static AccessesStore get()
    {
        // Null until init is called. Later init calls keep the first instance and its context.
        return mInstance;
    }

    /**
     * Effettua l'inizializzazione di AccessesStore utilizzando un Service context "supportato" da
     * Android. Questa inizializzazione ha bisogno di un context per creare l'interfaccia di comunicazione
     * con le "SharedPreferences" di Android.
     * @param context
     */
    public static void init(Context context)
    {
        // Inizializzo lo store
        if(mInstance == null)
            mInstance = new AccessesStore(context);

        AccessesStore.get();
    }

    /**
     * Api per aggiungere accessi nella persistenza locale
     * @param log Accesso ha essere aggiunto/salvato
     */
    public void add(AccessLog log)
    {
        // Carico i dati dallo store
        loadData();

        // Aggiungo nell'array l'accesso
        mAccesses.add(log);

        // Salvo i dati nello store
        saveAccesses();
    }

    /**
     * Api per eliminare tutti gli accessi nella persistenza locale
     */
    public void clear()
    {
        // Carico i dati dallo store
        loadData();

        // Elimino i dati
        mAccesses.clear();

        // Salvo i dati nello store
        saveAccesses();
    }

    /**
     * Api per recuperare gli accessi nella persistenza locale
     * @return Elenco di accessi nella persistenza locale
     */
    public List<AccessLog> getAll()
    {
        // Carico i dati dallo store
        loadData();

        // Ritorno l'array
        return mAccesses;
    }

    /**
     * Api per controllare se l'array degli accessi è vuoto
     * @return Ritorno "true" se l'array degli accessi è vuoto
     */
    public boolean isEmpty()
    {
        // Carico i dati dallo store
        loadData();

        // Controllo se l'array degli accessi è vuoto
        return mAccesses.isEmpty();
    }

    /**
     * Effettua il caricamento e la trasformazione dei dati dell'AndroidStore in un array di accessi
     * Se i dati sono vuoti l'array viene semplicemento svuotato
     */
    protected void loadData() {
        // Svuoto l'array
        mAccesses.clear();

        // Proteggo la trasformazione dei dati da eccezioni
        try {
            // Prelevo i dati salvati dall'AndroidStore
            String serializedData = (String) mAndroidStore.getValue(STORE_ACCESSES_KEY, AndroidStore.StoreType.Persistent);

            // Effetto la deserializzazione dei dati
            ArrayList<AccessLog> accesses = mGson.fromJson(serializedData, new TypeToken<List<AccessLog>>() {}.getType());

            // Se i dati letti contengono qualcosa allora aggiungo tutti gli elementi
            if(accesses != null)
                mAccesses.addAll(accesses);
        }
        // Ci sono stati problemi durante la lettura dei dati
        catch (Exception ex) {
            // Any read or parse failure leaves the list empty, because it was cleared before the
            // read. When nothing is stored, Gson returns null for the null string, and the list
            // also stays empty.
            ex.printStackTrace();
        }
    }

    /**
     * Notifica la modifica dei dati degli accessi tramite l'invio di un broadcast intent
     *  di tipo ${INTENT_ACTION_DATA_CHANGED}.
     */
    protected void notifyDataChanged(Context context) {
        // Creo un intent che verrà usato per informare il tutto il sistema Android che il
        //  collezione degli accessi è stata cambiata
        Intent intentDataChanged = new Intent();
        // Implicit broadcast: any receiver registered for this action gets it.
        intentDataChanged.setAction(INTENT_ACTION_DATA_CHANGED);
        context.sendBroadcast(intentDataChanged);
    }

    /**
     * Overwrites the whole stored array with mAccesses; an empty list is stored as "[]", not
     * removed. add and clear call loadData first, so they change the stored list, not a stale
     * copy.
     */
    protected void saveAccesses() {
        // Trasformo la lista di accessi in un array json
        String serializedData = mGson.toJson(mAccesses);
        mAndroidStore.putValue(STORE_ACCESSES_KEY, serializedData, AndroidStore.StoreType.Persistent);
    }

}
