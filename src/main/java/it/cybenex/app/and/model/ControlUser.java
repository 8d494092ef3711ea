/*
 * Account record for an app user. It holds the app uid, the Firebase uid, phone number and prefix,
 * email, username, linked Google and Apple account ids and emails, and per-device security data.
 * Two factories build it from Firebase sign-in data and make sure the phone and prefix start with
 * "+". addOrUpdateDeviceSecurityData keeps the security list keyed by device serial. When @Expose
 * is honoured, that list is read from JSON but not written back.
 */
package it.cybenex.app.and.model;

import com.google.firebase.auth.FirebaseUser;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ControlUser implements Serializable {

    @Expose
    Long id;
    @Expose
    String uid; // UID CybeNex
    @Expose
    String firebaseUid;
    @Expose
    String phoneNumber;
    @Expose
    String prefix;
    @Expose
    String email;
    @Expose
    String username;
    @Expose
    String googleAccountUid;
    @Expose
    String googleAccountEmail;
    @Expose
    String appleAccountUid;
    @Expose
    String appleAccountEmail;
    /**
     * Starts as an empty list so addOrUpdateDeviceSecurityData can run on a fresh instance;
     * setDevicesSecurityData replaces the list object itself.
     */
    @Expose(serialize = false)
    List<SecurityData> devicesSecurityData = new ArrayList<>();


    public ControlUser(String uid, String phoneNumber) {
        this.uid = uid;
        this.phoneNumber = phoneNumber;
    }

    /**
     * Leaves uid unset and fills only the Firebase uid, phone, prefix and email. A value without a
     * leading "+" is trimmed and given one: phone "391234567" becomes "+391234567" and prefix "39"
     * becomes "+39". A value that already starts with "+" is kept as is, untrimmed.
     */
    public static ControlUser fromFirebaseUser(FirebaseUser user, String prefix) {
        ControlUser controlUser = new ControlUser();
        controlUser.setFirebaseUid(user.getUid());
        String phone = user.getPhoneNumber();
        controlUser.setPhoneNumber(!phone.startsWith("+") ? "+" + phone.trim() : phone);
        controlUser.setPrefix(!prefix.startsWith("+") ? "+" + prefix.trim() : prefix);
        controlUser.setEmail(user.getEmail());
        return controlUser;
    }

    /**
     * Takes the uid and Firebase uid from the verification result and the phone and prefix from
     * the arguments, with the same "+" handling as fromFirebaseUser. Only the email comes from the
     * Firebase user.
     */
    public static ControlUser fromPhoneNumberVerification(UserPhoneVerificationResult res, FirebaseUser user, String phone, String prefix) {
        ControlUser controlUser = new ControlUser();
        controlUser.setUid(res.getUserUid());
        controlUser.setFirebaseUid(res.getFirebaseUserUid());
        controlUser.setPhoneNumber(!phone.startsWith("+") ? "+" + phone.trim() : phone);
        controlUser.setPrefix(!prefix.startsWith("+") ? "+" + prefix.trim() : prefix);
        controlUser.setEmail(user.getEmail());
        return controlUser;
    }

    /**
     * Replaces the entry whose device serial matches data's, or adds a new one. The search stops
     * at the first match, so at most one old entry is removed. The new data is appended at the
     * end, so an updated device moves to the last position. With no match, toRemove stays null and
     * remove(null) removes nothing unless the list holds a null entry.
     */
    public void addOrUpdateDeviceSecurityData(SecurityData data) {
        SecurityData toRemove = null;
        Iterator<SecurityData> iterator = devicesSecurityData.iterator();
        while (iterator.hasNext()) {
            SecurityData sd = iterator.next();
            if (sd.getDeviceSerial() == data.getDeviceSerial()) {
                toRemove = sd;
                break;
            }
        }
        devicesSecurityData.remove(toRemove);
        devicesSecurityData.add(data);
    }

    public String getAppleAccountEmail() {
        return appleAccountEmail;
    }

    public String getAppleAccountUid() {
        return appleAccountUid;
    }

    /**
     * Returns the live list, so changes made by the caller alter this user's data.
     */
    public List<SecurityData> getDevicesSecurityData() {
        return devicesSecurityData;
    }

    public String getEmail() {
        return email;
    }

    public String getFirebaseUid() {
        return firebaseUid;
    }

    public String getGoogleAccountEmail() {
        return googleAccountEmail;
    }

    public String getGoogleAccountUid() {
        return googleAccountUid;
    }

    public Long getId() {
        return id;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getUid() {
        return uid;
    }

    public String getUsername() {
        return username;
    }

    public void setAppleAccountEmail(String appleAccountEmail) {
        this.appleAccountEmail = appleAccountEmail;
    }

    public void setAppleAccountUid(String appleAccountUid) {
        this.appleAccountUid = appleAccountUid;
    }

    public void setDevicesSecurityData(List<SecurityData> devicesSecurityData) {
        this.devicesSecurityData = devicesSecurityData;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFirebaseUid(String firebaseUid) {
        this.firebaseUid = firebaseUid;
    }

    public void setGoogleAccountEmail(String googleAccountEmail) {
        this.googleAccountEmail = googleAccountEmail;
    }

    public void setGoogleAccountUid(String googleAccountUid) {
        this.googleAccountUid = googleAccountUid;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Prints every security data entry through its own toString.
     */
    @Override
    public String toString() {
        return "ControlUser{" +
                "id=" + id +
                ", uid='" + uid + '\'' +
                ", firebaseUid='" + firebaseUid + '\'' +
                ", phoneNumber='" + phoneNumber + '\'' +
                ", prefix='" + prefix + '\'' +
                ", email='" + email + '\'' +
                ", username='" + username + '\'' +
                ", googleAccountUid='" + googleAccountUid + '\'' +
                ", googleAccountEmail='" + googleAccountEmail + '\'' +
                ", appleAccountUid='" + appleAccountUid + '\'' +
                ", appleAccountEmail='" + appleAccountEmail + '\'' +
                ", devicesSecurityData='" + devicesSecurityData + '\'' +
                '}';
    }

    public ControlUser() {

    }
}
