/*
 * Record of one share: its creator and destination, the link and device serial it concerns, the
 * actions it covers, its date window with day, time and action masks and time zone, and its state
 * and type. Fields marked @Expose(serialize = false) are read from JSON but never sent: id,
 * contact, creatorUser, destinationUser and usedDate. destinationLocalName and state carry no
 * @Expose, so they stay local. Identity rests on the id alone. ShareActionGateLink reads the
 * share's id, link serial and device serial, and ShareDeviceLinkBuild and FakeShareDeviceLink each
 * hold one share.
 */
package it.cybenex.app.and.model.link;

import com.google.gson.annotations.Expose;

import it.app3.android.ut.adapter.AbstractModel;
import it.cybenex.app.and.model.Contact;
import it.cybenex.app.and.model.ControlAction;
import it.cybenex.app.and.model.ControlUser;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class ShareDeviceLink extends AbstractModel {

	public enum State {
		New, Used, WaitingUser, Rejected, Expired;
	}

	/**
	 * type is exposed, so Gson by default writes and reads it as the constant name User or Admin.
	 */
	public enum Type {
		User, Admin;
	}

	/**
	 * Kept exactly as received; this class neither checks nor interprets its bits, and the same
	 * holds for dayMask.
	 */
	@Expose
	byte							actionMask;

	/**
	 * Empty by default, so getActions returns non-null until a setter or the JSON replaces the
	 * list. The list is returned and stored without copying, so callers share it.
	 */
	@Expose
	List<ControlAction>				actions	= new ArrayList<ControlAction>();

	@Expose(serialize = false)
	Contact							contact;

	@Expose
	String							creatorUid;

	@Expose(serialize = false)
	ControlUser						creatorUser;

	@Expose
	byte							dayMask;

	String							destinationLocalName;

	@Expose
	String							destinationPhoneNumber;

	@Expose
	String							destinationUid;

	@Expose(serialize = false)
	ControlUser						destinationUser;

	@Expose
	int								deviceSerial;

	@Expose
	String							deviceType;

	@Expose
	DateTime						expirationDate;

	/**
	 * Has no setter and is never sent, so only deserialization fills it; it stays null until then.
	 */
	@Expose(serialize = false)
	Long							id;

	@Expose
	int								linkSerial;

	@Expose
	String							name;

	@Expose
	DateTime						startDate;

	State							state;

	@Expose
	String							timeMask;

	@Expose
	String							timeZone;

	@Expose
	Type							type;

	@Expose(serialize = false)
	DateTime						usedDate;

	public ShareDeviceLink() {

	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ShareDeviceLink) {

			ShareDeviceLink other = (ShareDeviceLink) obj;

			// Returns false when either id is null, even when obj is this same instance, so a
			// share without an id matches nothing. Objects of other types fall through to
			// AbstractModel.
			if (other.getId() == null || getId() == null) {
				return false;
			}
			return other.getId().equals(getId());
		}

		return super.equals(obj);
	}

	public byte getActionMask() {
		return actionMask;
	}

	public List<ControlAction> getActions() {
		return actions;
	}

	public Contact getContact() {
		return contact;
	}

	public String getCreatorUid() {
		return creatorUid;
	}

	public ControlUser getCreatorUser() {
		return creatorUser;
	}

	public byte getDayMask() {
		return dayMask;
	}

	public String getDestinationLocalName() {
		return destinationLocalName;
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

	public String getDeviceType() {
		return deviceType;
	}

	public DateTime getExpirationDate() {
		return expirationDate;
	}

	public Long getId() {
		return id;
	}

	public int getLinkSerial() {
		return linkSerial;
	}

	public String getName() {
		return name;
	}

	public DateTime getStartDate() {
		return startDate;
	}

	public State getState() {
		return state;
	}

	public String getTimeMask() {
		return timeMask;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public Type getType() {
		return type;
	}

	public DateTime getUsedDate() {
		return usedDate;
	}

	@Override
	public int hashCode() {
		// Constant value, consistent with the id-based equals; every share lands in one bucket of
		// a hash set or map.
		return 0;
	}

	public void setActionMask(byte actionMask) {
		this.actionMask = actionMask;
	}

	public void setActions(List<ControlAction> actions) {
		this.actions = actions;
	}

	public void setContact(Contact contact) {
		this.contact = contact;
	}

	public void setCreatorUid(String creatorUid) {
		this.creatorUid = creatorUid;
	}

	public void setCreatorUser(ControlUser creatorUser) {
		this.creatorUser = creatorUser;
	}

	public void setDayMask(byte dayMask) {
		this.dayMask = dayMask;
	}

	public void setDestinationLocalName(String destinationName) {
		destinationLocalName = destinationName;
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

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public void setExpirationDate(DateTime expirationDate) {
		this.expirationDate = expirationDate;
	}

	public void setLinkSerial(int linkSerial) {
		this.linkSerial = linkSerial;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setStartDate(DateTime startDate) {
		this.startDate = startDate;
	}

	public void setState(State state) {
		this.state = state;
	}

	public void setTimeMask(String timeMask) {
		this.timeMask = timeMask;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public void setUsedDate(DateTime usedDate) {
		this.usedDate = usedDate;
	}

	@Override
	public String toString() {
		// dayMask and actionMask print as signed decimals, so a mask byte of 0x80 shows as -128.
		return "ShareDeviceLink{" + "id=" + id + ", creatorUid='" + creatorUid + '\'' + ", creatorUser=" + creatorUser + ", destinationUid='" + destinationUid + '\'' + ", destinationPhoneNumber='" + destinationPhoneNumber + '\'' + ", destinationLocalName='" + destinationLocalName + '\'' + ", destinationUser=" + destinationUser + ", linkSerial=" + linkSerial + ", deviceSerial=" + deviceSerial + ", state=" + state + ", deviceType='" + deviceType + '\'' + ", actions=" + actions + ", startDate=" + startDate + ", expirationDate=" + expirationDate + ", dayMask='" + dayMask + '\'' + ", timeMask='" + timeMask + '\'' + ", actionMask='" + actionMask + '\'' + ", timeZone=" + timeZone + ", contact=" + contact + ", usedDate=" + usedDate + ", name='"
				+ name + '\'' + '}';
	}
}
