/*
 * Abstract base for a controllable device. It holds the type, serial, name, address, GPS position,
 * a counter and security data, plus flags for whether a PIN or a date is needed. Subclasses keep
 * their own typed action lists and expose them through getActions and removeActions. Devices are
 * equal when their serials match, so lists and lookups treat two objects with the same serial as
 * one device.
 */
package it.cybenex.app.and.model;

import com.google.gson.annotations.Expose;

import it.app3.android.ut.adapter.AbstractModel;

import java.util.List;

public abstract class ControlDevice extends AbstractModel {

    @Expose
    protected DeviceType deviceType;
    @Expose
    protected int serial;
    @Expose
    protected double latitude;
    @Expose
    protected double longitude;
    @Expose
    protected String name;
    @Expose
    protected String address;
    @Expose
    protected int counter;
    @Expose(serialize = false)
    protected SecurityData securityData;
    protected boolean needPin;
    protected boolean needDate;

    public ControlDevice() {
        super();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ControlDevice && ((ControlDevice)o).getSerial() == getSerial();
    }

    public String getAddress() {
        return address;
    }

    public int getCounter() {
        return counter;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public SecurityData getSecurityData() {
        return securityData;
    }

    public int getSerial() {
        return serial;
    }

    /**
     * Returns the same field as getDeviceType.
     */
    public DeviceType getType() {
        return deviceType;
    }

    /**
     * A coordinate of exactly 0 on either axis counts as no location, e.g. latitude 45.1 with
     * longitude 0 returns false.
     */
    public boolean hasLocation() {
        return latitude != 0 && longitude != 0;
    }

    public boolean isNeedDate() {
        return needDate;
    }

    public boolean isNeedPin() {
        return needPin;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNeedDate(boolean needDate) {
        this.needDate = needDate;
    }

    public void setNeedPin(boolean needPin) {
        this.needPin = needPin;
    }

    public void setSecurityData(SecurityData securityData) {
        this.securityData = securityData;
    }

    public void setSerial(int serial) {
        this.serial = serial;
    }

    /**
     * Leaves name, address, counter, location and both flags at their default values.
     */
    public ControlDevice(DeviceType deviceType, int serial) {
        this.serial = serial;
        this.deviceType = deviceType;
    }

    public ControlDevice(DeviceType deviceType, String address, int serial, boolean needPin, boolean needDate, int counter, String name) {
        this.name = name;
        this.serial = serial;
        this.address = address;
        this.counter = counter;
        this.deviceType = deviceType;
        this.needPin = needPin;
        this.needDate = needDate;
    }

    /**
     * Both subclasses here return a new list, so adding to or removing from the result does not
     * change the device.
     */
    public abstract List<ControlAction> getActions();

    /**
     * Returns the same value for every instance, which stays consistent with the serial-only
     * equals.
     */
    @Override
    public int hashCode() {
        return 0;
    }

    public abstract void removeActions();
}
