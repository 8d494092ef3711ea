/*
 * Holds one access-log entry: when a user or contact tried a device and link, and whether access
 * was granted, denied or needed a date. When Gson is built to honour @Expose, the fields marked
 * with it take part in JSON conversion. Under that setting id and user are read from JSON but
 * never written, and contactName is left out entirely. The nested AccessState enum names each
 * possible outcome.
 */
package it.cybenex.app.and.model;

import com.google.gson.annotations.Expose;

import it.app3.android.ut.adapter.AbstractModel;

import org.joda.time.DateTime;

public class AccessLog extends AbstractModel   {

    @Expose(serialize = false)
    Long id;
    
    @Expose
    DateTime date;
    @Expose
    String userUid;
    @Expose
    int deviceSerial;
    @Expose
    AccessState state;
    String contactName;
    @Expose
    int linkSerial;
    @Expose
    String accessName;
    @Expose(serialize = false)
    ControlUser user;


    public String getAccessName() {
        return accessName;
    }

    public String getContactName() {
        return contactName;
    }

    public DateTime getDate() {
        return date;
    }

    public int getDeviceSerial() {
        return deviceSerial;
    }

    public Long getId() {
        return id;
    }

    public int getLinkSerial() {
        return linkSerial;
    }

    public AccessState getState() {
        return state;
    }

    public ControlUser getUser() {
        return user;
    }

    public String getUserUid() {
        return userUid;
    }

    public void setAccessName(String accessName) {
        this.accessName = accessName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public void setDate(DateTime date) {
        this.date = date;
    }

    public void setDeviceSerial(int deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setLinkSerial(int linkSerial) {
        this.linkSerial = linkSerial;
    }

    public void setState(AccessState state) {
        this.state = state;
    }

    public void setUser(ControlUser user) {
        this.user = user;
    }

    public void setUserUid(String userUid) {
        this.userUid = userUid;
    }

    /**
     * Omits contactName; user is printed through ControlUser.toString, which also lists that
     * user's security data.
     */
    @Override
    public String toString() {
        return "AccessLog{" +
                "id=" + id +
                ", userUid='" + userUid + '\'' +
                ", user=" + user +
                ", state=" + state +
                ", date=" + date +
                ", deviceSerial=" + deviceSerial +
                ", linkSerial=" + linkSerial +
                ", accessName='" + accessName + '\'' +
                '}';
    }

    /**
     * Gson's default enum handling matches constants by name, so renaming one changes which JSON
     * values it accepts and writes.
     */
    public static enum AccessState {
        Granted, Denied, NeedDate, OpenGranted, CloseGranted;
    }

}
