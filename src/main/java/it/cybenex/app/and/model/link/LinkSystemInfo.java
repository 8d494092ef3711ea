/*
 * Describes a link unit's name, serial, production date, version, user limit and systemOptions
 * value, all exposed to Gson. The full constructor derives productionDate from
 * productionDateEpoch. Each setter changes only its own field, so after setProductionDateEpoch the
 * two values can disagree until setProductionDate is also called.
 */
package it.cybenex.app.and.model.link;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

import org.joda.time.DateTime;

public class LinkSystemInfo implements Serializable {

	@Expose
	protected String			name;

	@Expose
	protected int				serial;

	@Expose
	protected int				productionDateEpoch;

	@Expose
	protected DateTime			productionDate;

	@Expose
	protected int				version;

	@Expose
	protected int				maxUsers;

	@Expose
	protected int				systemOptions;

	public LinkSystemInfo() {

	}

	/**
	 * The maxUser argument fills the maxUsers field.
	 */
	public LinkSystemInfo(int serial, int productionDateEpoch, int maxUser, int version, int systemOptions, String name) {
		this.serial = serial;
		this.productionDateEpoch = productionDateEpoch;
		maxUsers = maxUser;
		this.version = version;
		this.systemOptions = systemOptions;
		this.name = name;

		// Turns epoch seconds into milliseconds. The cast to long comes first, so 1,600,000,000 ×
		// 1000 is worked out in long instead of wrapping in int. An epoch of 0 gives the Unix
		// epoch instant in the default time zone.
		this.productionDate = new DateTime(((long) productionDateEpoch) * 1000);

	}

	public int getMaxUsers() {
		return maxUsers;
	}

	public String getName() {
		return name;
	}

	public DateTime getProductionDate() {
		return productionDate;
	}

	public int getProductionDateEpoch() {
		return productionDateEpoch;
	}

	public int getSerial() {
		return serial;
	}

	public int getSystemOptions() {
		return systemOptions;
	}

	public int getVersion() {
		return version;
	}

	public void setMaxUsers(int maxUsers) {
		this.maxUsers = maxUsers;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setProductionDate(DateTime productionDate) {
		this.productionDate = productionDate;
	}

	public void setProductionDateEpoch(int productionDateEpoch) {
		this.productionDateEpoch = productionDateEpoch;
	}

	public void setSerial(int serial) {
		this.serial = serial;
	}

	public void setSystemOptions(int systemOptions) {
		this.systemOptions = systemOptions;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	@Override
	public String toString() {
		return "DorySystemInfo{" + "serial=" + serial + ", productionDateEpoch=" + productionDateEpoch + ", maxUsers=" + maxUsers + ", productionDate=" + productionDate + ", version=" + version + ", systemOptions=" + systemOptions + ", name='" + name + '\'' + '}';
	}

}
