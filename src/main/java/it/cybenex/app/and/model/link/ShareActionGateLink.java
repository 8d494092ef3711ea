/*
 * ControlAction bound to a ShareDeviceLink. It copies number, name and icon from an existing
 * action, takes its serial from the share's device serial, and derives its cloud id from the
 * share's id.
 */
package it.cybenex.app.and.model.link;

import it.cybenex.app.and.model.ControlAction;

public class ShareActionGateLink extends ControlAction {

	ShareDeviceLink	shareDeviceLink;

	public ShareActionGateLink() {

	}

	/**
	 * Both arguments must be non-null. The empty name passed to super is replaced at once by the
	 * source action's name.
	 */
	public ShareActionGateLink(ShareDeviceLink shareDeviceLink, ControlAction controlAction) {
		super(controlAction.getNumber(), "", shareDeviceLink.getDeviceSerial());

		this.shareDeviceLink = shareDeviceLink;
		setName(controlAction.getName());
		setIcon(controlAction.getIcon());

	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ShareActionGateLink) {

			ShareActionGateLink other = (ShareActionGateLink) obj;
			// shareDeviceLink must be set on both objects. Two actions match when their link
			// serial, serial and number are all equal.
			return other.shareDeviceLink.getLinkSerial() == shareDeviceLink.getLinkSerial() && other.getSerial() == getSerial() && other.getNumber() == getNumber();

		}

		return super.equals(obj);
	}

	@Override
	public int getCloudId() {
		// A share with no id yet maps to cloud id 0.
		if (shareDeviceLink.getId() == null) {
			return 0;
		}

		// Share id 500 with action number 3 gives 503; intValue keeps only the low 32 bits of ids
		// beyond int range.
		return shareDeviceLink.getId().intValue() + getNumber();
	}

	public ShareDeviceLink getShareDeviceLink() {
		return shareDeviceLink;
	}

	@Override
	public int hashCode() {
		// Constant value, so actions that match in equals always share a hash.
		return 0;
	}

	public void setShareDeviceLink(ShareDeviceLink shareDeviceLink) {
		this.shareDeviceLink = shareDeviceLink;
	}
}
