/*
 * Holds one device's reported system status and settings as a serializable bean. The full
 * constructor fills every field and derives productionDate from productionDateEpoch. The
 * no-argument constructor leaves all fields at their defaults, so callers or Gson must fill them.
 * Fields marked @Expose are the ones Gson keeps when it is built to exclude unmarked fields.
 */
package it.cybenex.app.and.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

import org.joda.time.DateTime;

public class DorySystemInfo implements Serializable{


    @Expose
    protected int serial;
    @Expose
    protected double battery;
    @Expose
    protected int productionDateEpoch;
    @Expose
    protected int maxUsers;
    @Expose
    protected int version;
    @Expose
    protected int systemOptions;
    @Expose
    protected boolean daylightSavingEnabled;
    @Expose
    protected String name;
    @Expose
    boolean leftMounted;
    @Expose
    boolean isSmartOpeningEnabled;
    @Expose
    int smartOpeningTime;
    @Expose
    boolean isAutoUnlockingEnabled;
    @Expose
    int autoUnlockingTime;
    @Expose
    boolean isAutoOpeningEnabled;

    @Expose
    protected DateTime productionDate;


    /**
     * Leaves every field at its Java default (zero, false or null) for a caller or Gson to fill.
     */
    public DorySystemInfo () {

    }

    public int getAutoUnlockingTime() {
        return autoUnlockingTime;
    }

    public double getBattery() {
        return battery;
    }

    /**
     * Scales the raw battery reading by a fixed factor and does not clamp the result to any range;
     * for example, a reading of 2.0 gives about 60.61.
     */
    public double getBatteryPerc() {
        return battery * 30.303030303030305;
    }

    public int getMaxUsers() {
        return maxUsers;
    }

    public String getName() {
        return name;
    }

    public DateTime getProductionDate() {
        // Returns a new DateTime built from the stored one rather than the stored reference
        // itself.
        return new DateTime ( productionDate );
    }

    public int getProductionDateEpoch() {
        return productionDateEpoch;
    }

    public int getSerial() {
        return serial;
    }

    public int getSmartOpeningTime() {
        return smartOpeningTime;
    }

    public int getSystemOptions() {
        return systemOptions;
    }

    public int getVersion() {
        return version;
    }

    public boolean isAutoOpeningEnabled() {
        return isAutoOpeningEnabled;
    }

    public boolean isAutoUnlockingEnabled() {
        return isAutoUnlockingEnabled;
    }

    public boolean isDaylightSavingEnabled() {
        return daylightSavingEnabled;
    }

    public boolean isLeftMounted() {
        return leftMounted;
    }

    public boolean isSmartOpeningEnabled() {
        return isSmartOpeningEnabled;
    }

    public void setAutoOpeningEnabled(boolean autoOpeningEnabled) {
        isAutoOpeningEnabled = autoOpeningEnabled;
    }

    public void setAutoUnlockingEnabled(boolean autoUnlockingEnabled) {
        isAutoUnlockingEnabled = autoUnlockingEnabled;
    }

    public void setAutoUnlockingTime(int autoUnlockingTime) {
        this.autoUnlockingTime = autoUnlockingTime;
    }

    /**
     * This float overload widens the value to double before storing it; a call that passes a
     * double binds to the other overload, and both write the same field.
     */
    public void setBattery(float battery) {
        this.battery = battery;
    }

    public void setDaylightSavingEnabled(boolean daylightSavingEnabled) {
        this.daylightSavingEnabled = daylightSavingEnabled;
    }

    public void setLeftMounted(boolean leftMounted) {
        this.leftMounted = leftMounted;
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

    public void setSmartOpeningEnabled(boolean smartOpeningEnabled) {
        isSmartOpeningEnabled = smartOpeningEnabled;
    }

    public void setSmartOpeningTime(int smartOpeningTime) {
        this.smartOpeningTime = smartOpeningTime;
    }

    public void setSystemOptions(int systemOptions) {
        this.systemOptions = systemOptions;
    }

    public void setVersion(int version) {
        this.version = version;
    }


    @Override
    public String toString() {
        // Lists every field, including both forms of the production date, for logging.
        return "DorySystemInfo{" +
                "serial=" + serial +
                ", battery=" + battery +
                ", productionDateEpoch=" + productionDateEpoch +
                ", maxUsers=" + maxUsers +
                ", productionDate=" + productionDate +
                ", version=" + version +
                ", systemOptions=" + systemOptions +
                ", daylightSavingEnabled=" + daylightSavingEnabled +
                ", name='" + name + '\'' +
                ", leftMounted=" + leftMounted +
                ", isSmartOpeningEnabled=" + isSmartOpeningEnabled +
                ", smartOpeningTime=" + smartOpeningTime +
                ", isAutoUnlockingEnabled=" + isAutoUnlockingEnabled +
                ", autoUnlockingTime=" + autoUnlockingTime +
                ", isAutoOpeningEnabled=" + isAutoOpeningEnabled +
                '}';
    }

    /**
     * Takes the production date as epoch seconds and builds productionDate from it; every other
     * argument is stored unchanged.
     */
    public DorySystemInfo(int serial, double battery, int productionDateEpoch, int maxUsers, int version,
                          int systemOptions, boolean daylightSavingEnabled, String name, boolean leftMounted,
                          boolean isSmartOpeningEnabled, int smartOpeningTime, boolean isAutoUnlockingEnabled,
                          int autoUnlockingTime, boolean isAutoOpeningEnabled) {

        this.serial = serial;
        this.battery = battery;
        this.productionDateEpoch = productionDateEpoch;
        this.maxUsers = maxUsers;
        this.version = version;
        this.systemOptions = systemOptions;
        this.daylightSavingEnabled = daylightSavingEnabled;
        this.name = name;
        this.leftMounted = leftMounted;
        this.isSmartOpeningEnabled = isSmartOpeningEnabled;
        this.smartOpeningTime = smartOpeningTime;
        this.isAutoUnlockingEnabled = isAutoUnlockingEnabled;
        this.autoUnlockingTime = autoUnlockingTime;
        this.isAutoOpeningEnabled = isAutoOpeningEnabled;
        // Multiplying by 1000L forces long arithmetic, so a large second count does not overflow
        // int; for example, 1,500,000,000 seconds becomes 1,500,000,000,000 milliseconds, which is
        // beyond the int range.
        productionDate = new DateTime ( productionDateEpoch * 1000L);
    }

    public void setBattery(double v) {
        battery = v;
    }
}
