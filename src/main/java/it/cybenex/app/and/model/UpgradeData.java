/*
 * Describes one upgrade record for a device, with its type (AddUsers or AddActions), its New or
 * Used state, the requesting user, a raw upgrade token and timestamps, all as Gson @Expose fields.
 * The seven-argument constructor fills the request fields. id, numAdd, createdAt and updateAt stay
 * unset there and are filled from JSON or through setters.
 */
package it.cybenex.app.and.model;

import com.google.gson.annotations.Expose;

import it.app3.android.ut.adapter.AbstractModel;

import java.io.Serializable;

import org.joda.time.DateTime;

public class UpgradeData extends AbstractModel implements Serializable
{
    public enum Type
    {
        AddUsers,
        AddActions
    }

    /**
     * Has only two states, unlike Share.State; nothing in this class changes the state except
     * setState.
     */
    public enum State
    {
        New,
        Used
    }

    @Expose
    Long id;

    @Expose
    String userUid;

    /**
     * Unlike the user fields in Share, the full user object is exposed both ways, so it is also
     * written when this record is serialized.
     */
    @Expose
    ControlUser user;

    @Expose
    Type type;

    @Expose
    State state;

    @Expose
    DateTime date;

    @Expose
    int deviceSerial;

    /**
     * Opaque token bytes; this class never reads or checks them.
     */
    @Expose
    byte[] upgradeToken;

    @Expose
    DateTime updateAt;

    @Expose
    DateTime createdAt;

    /**
     * Primitive int, so it reads as 0 when the JSON does not supply it.
     */
    @Expose
    int numAdd;

    public UpgradeData()
    {
    }

    /**
     * Leaves id null, numAdd at 0 and both timestamps null until they are set.
     */
    public UpgradeData(String userUid, ControlUser user, Type type, State state, DateTime date, int deviceSerial, byte[] upgradeToken)
    {
        this.userUid = userUid;
        this.user = user;
        this.type = type;
        this.state = state;
        this.date = date;
        this.deviceSerial = deviceSerial;
        this.upgradeToken = upgradeToken;
    }

    public DateTime getCreatedAt()
    {
        return createdAt;
    }

    public DateTime getDate()
    {
        return date;
    }

    public int getDeviceSerial()
    {
        return deviceSerial;
    }

    public Long getId()
    {
        return id;
    }

    public int getNumAdd()
    {
        return numAdd;
    }

    public State getState()
    {
        return state;
    }

    public Type getType()
    {
        return type;
    }

    public DateTime getUpdateAt()
    {
        return updateAt;
    }

    public byte[] getUpgradeToken()
    {
        return upgradeToken;
    }

    public ControlUser getUser()
    {
        return user;
    }

    public String getUserUid()
    {
        return userUid;
    }

    public void setCreatedAt(DateTime createdAt)
    {
        this.createdAt = createdAt;
    }

    public void setDate(DateTime date)
    {
        this.date = date;
    }

    public void setDeviceSerial(int deviceSerial)
    {
        this.deviceSerial = deviceSerial;
    }

    public void setId(Long id)
    {
        this.id = id;
    }

    public void setNumAdd(int numAdd)
    {
        this.numAdd = numAdd;
    }

    public void setState(State state)
    {
        this.state = state;
    }

    public void setType(Type type)
    {
        this.type = type;
    }

    public void setUpdateAt(DateTime updateAt)
    {
        this.updateAt = updateAt;
    }

    public void setUpgradeToken(byte[] upgradeToken)
    {
        this.upgradeToken = upgradeToken;
    }

    public void setUser(ControlUser user)
    {
        this.user = user;
    }

    public void setUserUid(String userUid)
    {
        this.userUid = userUid;
    }

    @Override
    public String toString()
    {
        return "UpgradeData{" +
                "id=" + id +
                ", userUid='" + userUid + '\'' +
                ", user=" + user +
                ", type=" + type +
                ", state=" + state +
                ", date=" + date +
                ", deviceSerial=" + deviceSerial +
                ", upgradeToken='" + upgradeToken + '\'' +
                ", updateAt=" + updateAt +
                ", createdAt=" + createdAt +
                '}';
    }
}
