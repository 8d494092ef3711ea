/*
 * ControlDevice that also holds a ShareDeviceLink reference, which is set after construction, and
 * that has no actions of its own. Its own field carries no @Expose.
 */
package it.cybenex.app.and.model.link;

import it.cybenex.app.and.model.ControlAction;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.model.DeviceType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FakeShareDeviceLink extends ControlDevice implements Serializable {

	/**
	 * Null until setShareDeviceLink is called; no constructor sets it.
	 */
	protected ShareDeviceLink	shareDeviceLink;

	public FakeShareDeviceLink() {

	}

	public FakeShareDeviceLink(DeviceType type, int serial) {
		super(type, serial);
	}

	public FakeShareDeviceLink(DeviceType type, String name, int serial, boolean off, String wifiSsid) {
		super(type, name, serial, off, false, 0, wifiSsid);
	}

	/**
	 * Returns a fresh empty list on each call, so adding to the result changes nothing on the
	 * device.
	 */
	@Override
	public List<ControlAction> getActions() {
		return new ArrayList<ControlAction>();
	}

	public ShareDeviceLink getShareDeviceLink() {
		return shareDeviceLink;
	}

	@Override
	public void removeActions() {

	}

	public void setShareDeviceLink(ShareDeviceLink shareDeviceLink) {
		this.shareDeviceLink = shareDeviceLink;
	}

}
