/*
 * Holds one share record that is exchanged as JSON: who created it, who receives it (by uid, phone
 * number or local contact), its time window, the device serial, the allowed actions and its State.
 * Under Gson's @Expose filtering, fields marked serialize = false are filled when JSON is read but
 * left out when JSON is written, and fields with no @Expose stay in memory only. The raw token
 * bytes travel in the JSON. The parsed ShareToken is stored separately and must be set by the
 * caller, for example from ShareToken.fromCloudShare.
 */
package it.cybenex.app.and.model;

import android.content.Context;

import com.google.gson.annotations.Expose;

import it.app3.android.ut.adapter.AbstractModel;
import it.cybenex.app.and.open.R;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class Share extends AbstractModel
{
    /**
     * Lifecycle value kept in the state field; nothing in this class moves a share between values,
     * so callers change it through setState.
     */
    public enum State
    {
        New,
        Used,
        ToDelete,
        WaitingUser,
        Rejected
    }

    /**
     * Record key that is read from incoming JSON but never written, so a new Share sent out
     * carries no id. ShareGateAction.getCloudId unboxes it, so it must be non-null there.
     */
    @Expose(serialize = false)
    Long id;

    @Expose
    String creatorUid;

    /**
     * Full user objects arrive only with incoming JSON; outgoing JSON identifies the users by
     * creatorUid and destinationUid.
     */
    @Expose(serialize = false)
    ControlUser creatorUser;

    @Expose
    String destinationUid;

    @Expose(serialize = false)
    ControlUser destinationUser;

    @Expose
    String destinationPhoneNumber;

    String destinationLocalName;

    /**
     * Raw token bytes as sent and received. ShareToken.fromByteArray reads them at fixed offsets
     * up to index 26, so they need at least 27 bytes to parse.
     */
    @Expose
    byte[] shareTokenRaw;

    /**
     * Parsed form of shareTokenRaw, not exposed to JSON; setting either field does not update the
     * other.
     */
    ShareToken shareToken;

    @Expose
    DateTime startDate;

    @Expose
    DateTime expirationDate;

    @Expose(serialize = false)
    DateTime usedDate;

    @Expose
    int deviceSerial;

    /**
     * Starts as an empty list rather than null, so getActionsNames can iterate a share built with
     * the default constructor.
     */
    @Expose
    List<ControlAction> actions = new ArrayList<>();

    @Expose(serialize = false)
    Contact contact;

    @Expose
    State state;

    @Expose(serialize = false)
    Long shareDeviceLinkId;

    public Share()
    {
    }

    public List<ControlAction> getActions()
    {
        return actions;
    }

    /**
     * Joins the action names with ", ", drops the trailing separator and inserts the result into
     * the sharedetails_access string resource. Example: names Gate and Door give "Gate, Door, ",
     * which is trimmed to "Gate, Door" and then formatted. An empty list returns "" without
     * reading the resource.
     */
    public String getActionsNames(Context context)
    {
        String sActions = "";

        if (!actions.isEmpty())
        {
            for (ControlAction action : actions)
            {
                sActions += action.getName() + ", ";
            }
            // Removes the final ", " added by the last loop pass; this only works because the
            // non-empty check guarantees at least one pass.
            sActions = sActions.substring(0, sActions.length() - 2);
            sActions = String.format(context.getString(R.string.sharedetails_access), sActions);
        }
        return sActions;
    }

    public Contact getContact()
    {
        return contact;
    }

    public String getCreatorUid()
    {
        return creatorUid;
    }

    public ControlUser getCreatorUser()
    {
        return creatorUser;
    }

    public String getDestinationLocalName()
    {
        return destinationLocalName;
    }

    public String getDestinationPhoneNumber()
    {
        return destinationPhoneNumber;
    }

    public String getDestinationUid()
    {
        return destinationUid;
    }

    public ControlUser getDestinationUser()
    {
        return destinationUser;
    }

    public int getDeviceSerial()
    {
        return deviceSerial;
    }

    public DateTime getExpirationDate()
    {
        return expirationDate;
    }

    public Long getId()
    {
        return id;
    }

    public Long getShareDeviceLinkId()
    {
        return shareDeviceLinkId;
    }

    public ShareToken getShareToken()
    {
        return shareToken;
    }

    public byte[] getShareTokenRaw()
    {
        return shareTokenRaw;
    }

    public DateTime getStartDate()
    {
        return startDate;
    }

    public State getState()
    {
        return state;
    }

    public DateTime getUsedDate()
    {
        return usedDate;
    }

    /**
     * Stores the given list reference itself, so later changes the caller makes to that list show
     * through getActions.
     */
    public void setActions(List<ControlAction> actions)
    {
        this.actions = actions;
    }

    public void setContact(Contact contact)
    {
        this.contact = contact;
    }

    public void setCreatorUid(String creatorUid)
    {
        this.creatorUid = creatorUid;
    }

    public void setCreatorUser(ControlUser creatorUser)
    {
        this.creatorUser = creatorUser;
    }

    public void setDestinationLocalName(String destinationLocalName)
    {
        this.destinationLocalName = destinationLocalName;
    }

    public void setDestinationPhoneNumber(String destinationPhoneNumber)
    {
        this.destinationPhoneNumber = destinationPhoneNumber;
    }

    public void setDestinationUid(String destinationUid)
    {
        this.destinationUid = destinationUid;
    }

    public void setDestinationUser(ControlUser destinationUser)
    {
        this.destinationUser = destinationUser;
    }

    public void setDeviceSerial(int deviceSerial)
    {
        this.deviceSerial = deviceSerial;
    }

    public void setExpirationDate(DateTime expirationDate)
    {
        this.expirationDate = expirationDate;
    }

    public void setId(Long id)
    {
        this.id = id;
    }

    public void setShareDeviceLinkId(Long shareDeviceLinkId)
    {
        this.shareDeviceLinkId = shareDeviceLinkId;
    }

    public void setShareToken(ShareToken shareToken)
    {
        this.shareToken = shareToken;
    }

    public void setShareTokenRaw(byte[] shareTokenRaw)
    {
        this.shareTokenRaw = shareTokenRaw;
    }

    public void setStartDate(DateTime startDate)
    {
        this.startDate = startDate;
    }

    public void setState(State state)
    {
        this.state = state;
    }

    public void setUsedDate(DateTime usedDate)
    {
        this.usedDate = usedDate;
    }

    @Override
    public String toString()
    {
        return "Share{" +
                "id=" + id +
                ", creatorUid='" + creatorUid + '\'' +
                ", creatorUser='" + creatorUser + '\'' +
                ", destinationUid='" + destinationUid + '\'' +
                ", destinationUser='" + destinationUser + '\'' +
                ", destinationPhoneNumber='" + destinationPhoneNumber + '\'' +
                ", destinationLocalName='" + destinationLocalName + '\'' +
                ", shareToken='" + shareToken + '\'' +
                ", shareTokenRaw='" + shareTokenRaw + '\'' +
                ", startDate=" + startDate +
                ", expirationDate=" + expirationDate +
                ", usedDate=" + usedDate +
                ", deviceSerial=" + deviceSerial +
                ", actions=" + actions +
                ", contact=" + contact +
                ", state=" + state +
                ", shareDeviceLinkId=" + shareDeviceLinkId +
                '}';
    }
}
