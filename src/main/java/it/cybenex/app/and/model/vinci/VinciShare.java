/*
 * A Serializable share model that the Gson in VinciNetworkController fills from the myShares
 * response. It holds the creator and destination of the share, the time window between startDate
 * and expirationDate, the device serial, the granted actions, and the user and session values.
 * Only @Expose fields take part, because that Gson excludes all others. The static isExpired check
 * is the only logic here; everything else is plain field access.
 */
package it.cybenex.app.and.model.vinci;

import com.google.gson.annotations.Expose;

import it.cybenex.app.and.model.ControlAction;
import it.cybenex.app.and.model.ControlUser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

public class VinciShare implements Serializable {

    /**
     * STATICS
     */

    public static boolean isExpired(VinciShare share) {

        // The share must be non-null. The method compares the expiration instant with the current
        // system time using Joda's strict isBeforeNow, so a share that expires at exactly the
        // current millisecond does not count as expired yet.
        return new DateTime(share.getExpirationDate()).isBeforeNow();
    }

    /**
     * FIELDS
     */

    @Expose
    List<ControlAction> actions = new ArrayList<>();

    @Expose
    String creatorUid;

    @Expose
    ControlUser creatorUser;

    @Expose
    String destinationUid;

    @Expose
    String destinationPhoneNumber;

    @Expose
    ControlUser destinationUser;

    /**
     * VinciNetworkController registers no adapter for java.util.Date, so this field and
     * expirationDate go through Gson's default date handling.
     */
    @Expose
    Date startDate;

    @Expose
    Date expirationDate;

    /**
     * deviceSerial, userID and userType are primitives, so each reads 0 when its key is missing
     * from the JSON.
     */
    @Expose
    int deviceSerial;

    /**
     * The id is boxed and stays null when the server sends none.
     */
    @Expose
    Long id;

    @Expose
    int userID;

    @Expose
    int userType;

    @Expose
    String ltk;

    @Expose
    String sessionID;

    @Expose
    String sessionKey;

    /**
     * METHODS
     */

    public List<ControlAction> getActions() {

        return actions;
    }

    public String getCreatorUid() {

        return creatorUid;
    }

    public ControlUser getCreatorUser() {

        return creatorUser;
    }

    public String getDestinationPhoneNumber() {

        return destinationPhoneNumber;
    }

    public String getDestinationUid() {

        return destinationUid;
    }

    public ControlUser getDestinationUser() {

        return destinationUser;
    }

    public int getDeviceSerial() {

        return deviceSerial;
    }

    public Date getExpirationDate() {

        return expirationDate;
    }

    public Long getId() {

        return id;
    }

    public String getLtk() {

        return ltk;
    }

    public String getSessionID() {

        return sessionID;
    }

    public String getSessionKey() {

        return sessionKey;
    }

    public Date getStartDate() {

        return startDate;
    }

    public int getUserID() {

        return userID;
    }

    public int getUserType() {

        return userType;
    }

    public void setActions(List<ControlAction> actions) {

        this.actions = actions;
    }

    public void setCreatorUid(String creatorUid) {

        this.creatorUid = creatorUid;
    }

    public void setCreatorUser(ControlUser creatorUser) {

        this.creatorUser = creatorUser;
    }

    public void setDestinationPhoneNumber(String destinationPhoneNumber) {

        this.destinationPhoneNumber = destinationPhoneNumber;
    }

    public void setDestinationUid(String destinationUid) {

        this.destinationUid = destinationUid;
    }

    public void setDestinationUser(ControlUser destinationUser) {

        this.destinationUser = destinationUser;
    }

    public void setDeviceSerial(int deviceSerial) {

        this.deviceSerial = deviceSerial;
    }

    public void setExpirationDate(Date expirationDate) {

        this.expirationDate = expirationDate;
    }

    public void setId(Long id) {

        this.id = id;
    }

    public void setLtk(String ltk) {

        this.ltk = ltk;
    }

    public void setSessionID(String sessionID) {

        this.sessionID = sessionID;
    }

    public void setSessionKey(String sessionKey) {

        this.sessionKey = sessionKey;
    }

    public void setStartDate(Date startDate) {

        this.startDate = startDate;
    }

    public void setUserID(int userID) {

        this.userID = userID;
    }

    public void setUserType(int userType) {

        this.userType = userType;
    }

    @Override
    public String toString() {

        return "VinciShare{" + "id=" + id + ", creatorUid='" + creatorUid + '\''
               + ", creatorUser=" + creatorUser + ", destinationUid='" + destinationUid + '\''
               + ", destinationPhoneNumber='" + destinationPhoneNumber + '\''
               + ", destinationUser=" + destinationUser + ", startDate=" + startDate
               + ", expirationDate=" + expirationDate + ", deviceSerial=" + deviceSerial
               + ", actions=" + actions + ", userID=" + userID + ", userType=" + userType
               + ", ltk='" + ltk + '\'' + ", sessionID='" + sessionID + '\''
               + ", sessionKey='" + sessionKey + '\'' + '}';
    }
}
