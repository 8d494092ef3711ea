/*
 * ControlDevice variant that carries rele status and naming, system information, a Wi-Fi SSID and
 * a list of paired devices, and offers no control actions of its own. releConnected, releEnabled
 * and releOutputs are only read from JSON and never written back. releIcon, releName, systemInfo,
 * wifiSsid and pairedDevices travel in both directions. needWifi and wifiState carry no @Expose,
 * so they exist only in the app and must be set there.
 */
package it.cybenex.app.and.model.link;

import com.google.gson.annotations.Expose;

import it.cybenex.app.and.model.ControlAction;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.model.DeviceType;
import it.cybenex.app.and.request.link.LinkWifiInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DeviceLink extends ControlDevice implements Serializable {

	@Expose(deserialize = true, serialize = false)
	protected boolean						releConnected;

	@Expose(deserialize = true, serialize = false)
	protected boolean						releEnabled;

	@Expose
	protected int							releIcon;

	@Expose
	protected String						releName;

	@Expose(deserialize = true, serialize = false)
	protected int							releOutputs;

	@Expose
	protected LinkSystemInfo				systemInfo;

	@Expose
	protected String						wifiSsid;

	protected boolean						needWifi;

	protected LinkWifiInfo					wifiState;

	/**
	 * Starts as an empty list, so getPairedDevices returns non-null until setPairedDevices or the
	 * JSON supplies null.
	 */
	@Expose
	protected List<LinkPairedDevice>		pairedDevices	= new ArrayList<LinkPairedDevice>();

	/**
	 * Leaves every field at its default, with pairedDevices empty; Gson can create instances
	 * through this no-arg constructor.
	 */
	public DeviceLink() {

	}

	public DeviceLink(DeviceType type, int serial) {
		super(type, serial);
	}

	/**
	 * wifiSsid is handed to the superclass constructor and is also stored in this class's own
	 * wifiSsid field.
	 */
	public DeviceLink(DeviceType type, String name, int serial, boolean off, boolean needWifi, String wifiSsid) {
		// Passes false and 0 for two superclass parameters, so every link built this way gets the
		// same values there.
		super(type, name, serial, off, false, 0, wifiSsid);

		this.needWifi = needWifi;
		this.wifiSsid = wifiSsid;

	}

	/**
	 * Builds a new empty list on each call, so items added to the result are lost and this device
	 * never reports actions.
	 */
	@Override
	public List<ControlAction> getActions() {
		return new ArrayList<ControlAction>();
	}

	public List<LinkPairedDevice> getPairedDevices() {
		return pairedDevices;
	}

	public int getReleIcon() {
		return releIcon;
	}

	public String getReleName() {
		return releName;
	}

	public int getReleOutputs() {
		return releOutputs;
	}

	public LinkSystemInfo getSystemInfo() {
		return systemInfo;
	}

	public String getWifiSsid() {
		return wifiSsid;
	}

	public LinkWifiInfo getWifiState() {
		return wifiState;
	}

	public boolean isNeedWifi() {
		return needWifi;
	}

	public boolean isReleConnected() {
		return releConnected;
	}

	public boolean isReleEnabled() {
		return releEnabled;
	}

	/**
	 * Does nothing, since getActions never returns stored actions.
	 */
	@Override
	public void removeActions() {

	}

	public void setNeedWifi(boolean needWifi) {
		this.needWifi = needWifi;
	}

	public void setPairedDevices(List<LinkPairedDevice> pairedDevices) {
		this.pairedDevices = pairedDevices;
	}

	public void setReleConnected(boolean releConnected) {
		this.releConnected = releConnected;
	}

	public void setReleEnabled(boolean releEnabled) {
		this.releEnabled = releEnabled;
	}

	public void setReleIcon(int releIcon) {
		this.releIcon = releIcon;
	}

	public void setReleName(String releName) {
		this.releName = releName;
	}

	public void setReleOutputs(int releOutputs) {
		this.releOutputs = releOutputs;
	}

	public void setSystemInfo(LinkSystemInfo systemInfo) {
		this.systemInfo = systemInfo;
	}

	public void setWifiSsid(String wifiSsid) {
		this.wifiSsid = wifiSsid;
	}

	public void setWifiState(LinkWifiInfo wifiState) {
		this.wifiState = wifiState;
	}

	@Override
	public String toString() {
		return "DeviceLink{" + "systemInfo=" + systemInfo + ", wifiSsid='" + wifiSsid + '\'' + ", wifiState=" + wifiState + ", needWifi=" + needWifi + ", pairedDevices=" + pairedDevices + ", releEnabled=" + releEnabled + ", releConnected=" + releConnected + ", releOutputs=" + releOutputs + ", releName='"
				+ releName + '\'' + ", releIcon=" + releIcon + '}';
	}
}
