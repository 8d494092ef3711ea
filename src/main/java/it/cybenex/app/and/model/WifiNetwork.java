/*
 * Holds the SSID, password and frequency of a Wi-Fi network, set through the constructor or the
 * setters. Equality depends on the SSID alone, and hashCode is a constant so that networks equal
 * by SSID also hash alike.
 */
package it.cybenex.app.and.model;

import it.app3.android.ut.adapter.AbstractModel;

public class WifiNetwork extends AbstractModel {

	private static final long serialVersionUID = -1716254238129793118L;

	protected String			ssid;
	protected String			password;
	protected int				frequency;

	public WifiNetwork(String ssid, String password, int frequency) {

		this.ssid = ssid;
		this.password = password;
		this.frequency = frequency;
	}

	@Override
	public boolean equals(Object obj) {
		// When the other network's SSID is non-null, only SSID equality counts: ("home","a",2412)
		// equals ("home","b",5180). If this SSID is null and the other's is not, the result is
		// false. A null SSID on the other side falls back to the AbstractModel comparison.
		if (obj instanceof WifiNetwork) {

			WifiNetwork other = (WifiNetwork) obj;

			if (other.getSsid() != null) {
				return other.getSsid().equals(getSsid());
			}
		}

		return super.equals(obj);
	}

	public int getFrequency() {
		return frequency;
	}

	public String getPassword() {
		return password;
	}

	public String getSsid() {
		return ssid;
	}

	/**
	 * Constant value, so two networks judged equal by SSID always share a hash; every instance
	 * lands in the same bucket of a hash-based collection.
	 */
	@Override
	public int hashCode() {
		return 0;
	}

	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	@Override
	public String toString() {
		return "WifiNetwork{" + "ssid='" + ssid + '\'' + ", password='" + password + '\''
				+ ", frequency=" + frequency + '}';
	}

}
