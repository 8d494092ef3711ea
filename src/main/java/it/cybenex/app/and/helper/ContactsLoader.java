package it.cybenex.app.and.helper;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import it.cybenex.app.and.model.Contact;

import java.util.ArrayList;

/**
 * Reads the phone's contacts, one Contact per phone number, for picking share recipients.
 */
public class ContactsLoader {

    public interface ContactsCallback<T> {
        void onResult(T result);

        void onError();
    }

    /**
     * Loads on the calling thread and answers before returning, sorted by name. Numbers lose their
     * spaces, so "+39 333 1234567" becomes "+393331234567" like the numbers shares are sent to.
     * A failed query (e.g. READ_CONTACTS not granted) calls onError.
     */
    public static void loadContacts(ContentResolver contentResolver, ContactsCallback<ArrayList<Contact>> callback) {
        ArrayList<Contact> contacts = new ArrayList<>();
        Cursor cursor;
        try {
            cursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                    null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        } catch (Exception e) {
            callback.onError();
            return;
        }
        if (cursor == null) {
            callback.onError();
            return;
        }
        try {
            while (cursor.moveToNext()) {
                String number = cursor.getString(1);
                if (number != null) {
                    contacts.add(new Contact(cursor.getString(0), number.replaceAll("\\s+", "")));
                }
            }
        } finally {
            cursor.close();
        }
        callback.onResult(contacts);
    }

    /**
     * The recipients as one line, e.g. "Anna, Marco"; a contact without a name shows its number.
     */
    public static String joinContactNames(Context context, ArrayList<Contact> contacts) {
        StringBuilder names = new StringBuilder();
        for (Contact contact : contacts) {
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(contact.getName() != null ? contact.getName() : contact.getPhone());
        }
        return names.toString();
    }
}
