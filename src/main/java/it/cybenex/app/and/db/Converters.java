/*
 * Converts model values to and from storable strings and ints, with the methods in to/from pairs.
 * Action lists are stored as Gson JSON, BigInteger and DateTime as their text form, and a key pair
 * as two Base64 strings joined together. ShareType and UserType are stored as 0 for Admin and 1
 * for any other value. Each pair is meant to reverse the other, but nulls are not handled the same
 * way in every pair.
 */
package it.cybenex.app.and.db;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.cybenex.app.and.model.ActionSolo;
import it.cybenex.app.and.model.SecurityData;
import it.cybenex.app.and.model.ShareToken;

import java.lang.reflect.Type;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

public class Converters {

    public List<ActionSolo> toActionList(String value) {
        // Missing text gives an empty list rather than null, while fromActionList turns a null
        // list into null, so null does not survive a round trip.
        if(value == null)
            return Collections.emptyList();
        Gson gson = new Gson();
        Type listType = new TypeToken<List<ActionSolo>>() {}.getType();
        return gson.fromJson(value, listType);
    }

    public String fromActionList(List<ActionSolo> list) {
        if (list == null)
            return null;
        Gson gson = new Gson();
        return gson.toJson(list);
    }

    public BigInteger toBigInteger(String value) {
        return new BigInteger(value);
    }

    public String fromBigInteger(BigInteger value) {
        return value.toString();
    }

    public DateTime toDateTime(String value) {
        if (value == null)
            return null;
        // Reads the ISO-8601 text that DateTime.toString writes in fromDateTime.
        return DateTime.parse(value);
    }

    public String fromDateTime(DateTime value) {
        if (value == null)
            return null;
        return value.toString();
    }

    public KeyPair toKeyPair(String value) {
        if(value == null)
            return null;

        // There is no separator between the two keys, so the split depends on the public key's
        // Base64 text filling exactly the first 64 characters, as fromKeyPair writes it first.
        byte [] publicKeyBytes = Base64.decode(value.substring(0, 64), Base64.NO_WRAP);
        byte [] privateKeyBytes = Base64.decode(value.substring(64), Base64.NO_WRAP);

        PrivateKey privateKey;
        PublicKey publicKey;

        try {
            KeyFactory kf = KeyFactory.getInstance("EC", "SC");
            // The private key is read as PKCS#8 and the public key as X.509, the encodings
            // getEncoded normally returns for EC keys. Any parse or provider failure is printed
            // and the method returns null.
            privateKey = kf.generatePrivate(new PKCS8EncodedKeySpec(privateKeyBytes));
            publicKey = kf.generatePublic(new X509EncodedKeySpec(publicKeyBytes));

            return new KeyPair(publicKey, privateKey);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public String fromKeyPair(KeyPair keys) {
        if(keys == null)
            return null;

        byte [] publicKeyBytes = keys.getPublic().getEncoded();
        byte [] privateKeyBytes = keys.getPrivate().getEncoded();

        // NO_WRAP keeps line breaks out of the text, so the fixed offset used in toKeyPair stays
        // valid.
        return Base64.encodeToString(publicKeyBytes, Base64.NO_WRAP) + Base64.encodeToString(privateKeyBytes, Base64.NO_WRAP);
    }

    public ShareToken.ShareType toShareType(int value) {
        // Only 0 means Admin, and any other int, including an unexpected value, reads as User.
        if (value == 0)
            return ShareToken.ShareType.Admin;
        else
            return ShareToken.ShareType.User;
    }

    public int fromShareType(ShareToken.ShareType value) {
        // Null is stored as 1, so after a round trip it comes back as User rather than null.
        // fromUserType below does the same.
        if (value == null)
            return 1;

        if (value == ShareToken.ShareType.Admin)
            return 0;
        else
            return 1;
    }

    public SecurityData.UserType toUserType(int value) {
        if (value == 0)
            return SecurityData.UserType.Admin;
        else
            return SecurityData.UserType.User;
    }

    public int fromUserType(SecurityData.UserType value) {
        if (value == null)
            return 1;

        if (value == SecurityData.UserType.Admin)
            return 0;
        else
            return 1;
    }

}
