/*
 * Serial and numeric device type of one paired device, both exposed to Gson; DeviceLink keeps a
 * list of these.
 */
package it.cybenex.app.and.model.link;

import com.google.gson.annotations.Expose;

import it.app3.android.ut.adapter.AbstractModel;

public class LinkPairedDevice extends AbstractModel {

	@Expose
	protected int				serial;

	/**
	 * Held as a raw int rather than a DeviceType, so any mapping to DeviceType is left to callers.
	 */
	@Expose
	protected int				deviceType;

	public LinkPairedDevice() {
	}

	public LinkPairedDevice(int serial, int deviceType) {
		this.serial = serial;
		this.deviceType = deviceType;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public int getSerial() {
		return serial;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	public void setSerial(int serial) {
		this.serial = serial;
	}

	@Override
	public String toString() {
		return "LinkPairedDevice{" + "serial=" + serial + ", deviceType=" + deviceType + '}';
	}
}
