/*
 * Pairs a device serial with a PIN and an optional user UID, as a serializable model whose fields
 * are all marked @Expose for Gson.
 */
package it.cybenex.app.and.model;

import com.google.gson.annotations.Expose;

import it.app3.android.ut.adapter.AbstractModel;

import java.io.Serializable;

public class SavedPin extends AbstractModel implements Serializable {

    /**
     * Leaves userUid null; set it separately when the PIN belongs to a user.
     */
    public SavedPin ( int serial, int pin ) {
        deviceSerial = serial;
        devicePin = pin;
    }

    /**
     * Leaves every field at its default for a caller or Gson to fill.
     */
    public SavedPin () {

    }

    public int getDevicePin () {
        return devicePin;
    }

    public int getDeviceSerial () {
        return deviceSerial;
    }

    public String getUserUid () {
        return userUid;
    }

    public void setDevicePin ( int devicePin ) {
        this.devicePin = devicePin;
    }

    public void setDeviceSerial ( int deviceSerial ) {
        this.deviceSerial = deviceSerial;
    }

    public void setUserUid ( String userUid ) {
        this.userUid = userUid;
    }

    @Override
    public String toString () {
        return "SavedPin{" +
                ", userUid='" + userUid + '\'' +
                ", deviceSerial=" + deviceSerial +
                ", devicePin=" + devicePin +
                '}';
    }

    @Expose
    String userUid;

    @Expose
    int deviceSerial;
    @Expose
    int devicePin;
}
