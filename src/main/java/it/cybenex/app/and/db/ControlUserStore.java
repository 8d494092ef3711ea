package it.cybenex.app.and.db;

import android.content.Context;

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
import it.cybenex.app.and.model.ControlUser;
import it.cybenex.app.and.model.SecurityData;
import it.cybenex.app.and.model.ShareToken;

import java.security.PrivateKey;
import java.security.PublicKey;

import org.joda.time.DateTime;

/**
 * Singleton holding one ControlUser as JSON under STORE_KEY.
 */
public class ControlUserStore {

    /**
     * Identificatore di tutto il blocco dati "ControlUserStore". Viene usato per scrivere/leggere i dati all'interno di AndroidStore
     */
    protected static final String STORE_KEY = "controluser_data_key";

    /**
     * Tag solo per effettuare logging delle operazioni in ambiente di sviluppo
     */
    protected static final String TAG = "ControlUserStore";

    /**
     * Istanza globale di ControlUserStore
     */
    protected static ControlUserStore mInstance;

    /**
     * Riferimento all'AndroidStore per leggere e scrivere dati nella persistenza locale
     */
    protected AndroidStore mAndroidStore;

    /**
     * The last user loaded or set. getUser refreshes it from the store on every call.
     */
    protected ControlUser mUser;

    protected Gson mGson;

    /**
     * Costruttore interno della classe, è volutamente PRIVATO, per sfruttare il pattern Singleton
     */
    private ControlUserStore(Context context) {
        // Creo il riferimento all'AndroidStore
        mAndroidStore = new AndroidStore(context);

        // Inizializzo il riferimento a Gson
        GsonBuilder builder = new GsonBuilder();
        // A paired deserializer and serializer for each type, matching AccessesStore, so both
        // stores encode these types alike.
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
     * Api per prelevare l'istanza singleton di ControlUserStore da qualunque punto dell'applicazione
     * @return Istanza di ControlUserStore
     */
    public static ControlUserStore get()
    {
        // Null until init is called. Unlike AccessesStore, each init call replaces the instance.
        return mInstance;
    }

    /**
     * Effettua l'inizializzazione di ControlUserStore utilizzando un Service context "supportato" da
     * Android. Questa inizializzazione ha bisogno di un context per creare l'interfaccia di comunicazione
     * con le "SharedPreferences" di Android.
     * @param context
     */
    public static void init(Context context)
    {
        // Inizializzo lo store
        mInstance = new ControlUserStore(context);
    }

    /**
     * Api per eliminare l'utente Control dalla persistenza locale
     */
    public void deleteUser() {
        mUser = null;
        // Removing the key makes the next load yield null, so isRegistered becomes false.
        mAndroidStore.removeValue(STORE_KEY, AndroidStore.StoreType.Persistent);
    }

    /**
     * Api per recuperare l'utente Control salvato localmente
     *
     * @return utente control salvato localmente, oppure null
     */
    public ControlUser getUser() {
        // Carico i dati dallo store
        loadData();

        return mUser;
    }

    public boolean isRegistered() {
        // Reads the store on each call.
        return (getUser() != null);
    }

    /**
     * Effettua il caricamento e la trasformazione dei dati dell'AndroidStore nell'utente Control
     */
    protected void loadData() {
        // Proteggo la trasformazione dei dati da eccezioni
        try {
            // Prelevo i dati salvati dall'AndroidStore
            String serializedData = (String) mAndroidStore.getValue(STORE_KEY, AndroidStore.StoreType.Persistent);

            // With no stored value, Gson returns null for the null string, so mUser becomes null.
            // If reading or parsing throws, mUser is untouched and keeps its previous value.
            ControlUser user = mGson.fromJson(serializedData, new TypeToken<ControlUser>() {}.getType());

            mUser = user;
        }
        // Ci sono stati problemi durante la lettura dei dati
        catch (Exception ex) {
            // Nessuna azione
        }
    }

    /**
     * Aggiorna l'utente Control da salvare localmente
     *
     * @param user nuovo utente Control da salvare localmente
     */
    public void setUser(ControlUser user) {
        // setUser(null) stores the JSON text "null", which reads back as null, so getUser sees the
        // same result as after deleteUser.
        mUser = user;

        // Trasformo l'utente in json
        String serializedData = mGson.toJson(user);
        mAndroidStore.putValue(STORE_KEY, serializedData, AndroidStore.StoreType.Persistent);
    }

}
