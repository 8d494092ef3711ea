/*
 * Describes a device share sent to a destination email: its id, name, payload data, expiration,
 * user limit, admin id, device serial and an optional share token. Two factories build a share
 * from a notification's string map. The create variant reads every field, while the delete variant
 * reads only the id and serial. Both return null instead of throwing when a value is missing or
 * malformed. Instances are equal when their ids match, whatever the other fields hold.
 */
package it.cybenex.app.and.model;

import it.app3.android.ut.adapter.AbstractModel;
import it.cybenex.app.and.ControlApp;

import java.io.Serializable;
import java.util.Map;

import org.joda.time.DateTime;

public class CloudShare extends AbstractModel implements Serializable {

    protected int mId;
    protected String mDestination;
    protected String mName;
    protected String mData;
    protected DateTime mExpirationDate;
    protected int mMaxUsers;
    protected int mAdminId;
    protected int mDeviceSerial;
    /**
     * Neither the constructors nor the factories set this field; only setShareToken fills it.
     */
    protected ShareToken mShareToken;

    public CloudShare()  {

    }

    /**
     * A missing key gives Integer.parseInt a null and it throws, as does a bad number or date. The
     * catch swallows the exception and the method returns null, so callers must check for null.
     * Example: shareID "12", deviceSerial "3456", maxUsers "5" and adminID "7" give 12, 3456, 5
     * and 7. If maxUsers is absent, the method returns null even when every other value is valid.
     */
    public static CloudShare fromCreateNotification(Map<String, String> data) {
        CloudShare share = null;
        try {
            int id = Integer.parseInt(data.get("shareID"));
            int serial = Integer.parseInt(data.get("deviceSerial"));
            int maxUser = Integer.parseInt(data.get("maxUsers"));
            int adminID = Integer.parseInt(data.get("adminID"));
            String destination = data.get("destinationEmail");
            String shareName = data.get("shareName");
            String shareData = data.get("shareData");
            String expiration = data.get("expirationDate");
            // The expiration string is parsed with the app-wide cloud date format and wrapped in a
            // Joda DateTime; a parse failure falls into the catch below.
            DateTime expirationDate = new DateTime(ControlApp.getCloudDateFormat().parse(expiration));
            share = new CloudShare(id, destination, shareName, shareData, expirationDate, maxUser, adminID, serial);
        } catch (Exception e) {

        }
        return share;
    }

    /**
     * Reads only shareID and deviceSerial and leaves the other fields null or 0. The result
     * carries identity but no share details, and equals matches it against a full share with the
     * same id.
     */
    public static CloudShare fromDeleteNotification(Map<String, String> data) {
        CloudShare share = null;
        try {
            int id = Integer.parseInt(data.get("shareID"));
            int serial = Integer.parseInt(data.get("deviceSerial"));
            share = new CloudShare(id, null, null, null, null, 0, 0, serial);
        } catch (Exception e) {

        }
        return share;
    }

    /**
     * Compares only the id, so a share built by fromDeleteNotification equals the full share it
     * refers to.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof CloudShare && ((CloudShare)obj).getId() == getId();
    }

    public int getAdminId() {
        return mAdminId;
    }

    public String getData() {
        return mData;
    }

    public String getDestination() {
        return mDestination;
    }

    public int getDeviceSerial() {
        return mDeviceSerial;
    }

    public DateTime getExpirationDate() {
        return mExpirationDate;
    }

    public int getId() {
        return mId;
    }

    public int getMaxUsers() {
        return mMaxUsers;
    }

    public String getName() {
        return mName;
    }

    public ShareToken getShareToken() {
        return mShareToken;
    }

    public void setAdminId(int adminId) {
        this.mAdminId = adminId;
    }

    public void setData(String data) {
        this.mData = data;
    }

    public void setDestination(String destination) {
        this.mDestination = destination;
    }

    public void setDeviceSerial(int deviceSerial) {
        this.mDeviceSerial = deviceSerial;
    }

    public void setExpirationDate(DateTime expirationDate) {
        this.mExpirationDate = expirationDate;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public void setMaxUsers(int maxUsers) {
        this.mMaxUsers = maxUsers;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public void setShareToken(ShareToken shareToken) {
        this.mShareToken = shareToken;
    }

    @Override
    public String toString() {
        return "CloudShare{" +
                "mId=" + mId +
                ", mDestination='" + mDestination + '\'' +
                ", name='" + mName + '\'' +
                ", mData=" + mData +
                ", mExpirationDate=" + mExpirationDate +
                ", mMaxUsers=" + mMaxUsers +
                ", mAdminId=" + mAdminId +
                ", deviceSerial=" + mDeviceSerial +
                ", mShareToken=" + mShareToken +
                '}';
    }

    public CloudShare(int id, String destination, String name, String data, DateTime expirationDate, int maxUSers, int adminId, int serial) {
        mId = id;
        mDestination = destination;
        mName = name;
        mData = data;
        mExpirationDate = expirationDate;
        mMaxUsers = maxUSers;
        mAdminId = adminId;
        mDeviceSerial = serial;
    }

    /**
     * Returns the same value for every instance, which stays consistent with the id-only equals;
     * hash-based collections then tell shares apart through equals alone.
     */
    @Override
    public int hashCode() {
        return 0;
    }
}
