/*
 * Plain data holder for an id, a device serial, an ltk string and a user ID. Every field is marked
 * @Expose, so a Gson instance that honours that annotation both reads and writes all four, and
 * toString prints them all.
 */
package it.cybenex.app.and.model;

import com.google.gson.annotations.Expose;

import it.app3.android.ut.adapter.AbstractModel;

import java.io.Serializable;

public class WebAdminUserDevice extends AbstractModel implements Serializable {

	/**
	 * Boxed Long, so an id missing from the input stays null rather than becoming 0.
	 */
	@Expose
	Long id;

	@Expose
	int deviceSerial;

	@Expose
	String ltk;

	@Expose
	int userID;

	public int getDeviceSerial() {
		return deviceSerial;
	}

	public Long getId() {
		return id;
	}

	public String getLtk() {
		return ltk;
	}

	public int getUserID() {
		return userID;
	}

	public void setDeviceSerial(int deviceSerial) {
		this.deviceSerial = deviceSerial;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setLtk(String ltk) {
		this.ltk = ltk;
	}

	public void setUserID(int userID) {
		this.userID = userID;
	}

	@Override
	public String toString() {
		return "WebAdminUserDevice{" + "id=" + id + ", deviceSerial="
				+ deviceSerial + ", ltk='" + ltk + '\'' + ", userID=" + userID
				+ '}';
	}
}
