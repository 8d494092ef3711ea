/*
 * Holds the status and capability figures reported for one device, as Gson @Expose fields. The
 * full constructor stores the raw values and derives productionDate from productionDateEpoch. With
 * the default constructor and the setters, keeping the two in step is up to the caller:
 * setProductionDateEpoch does not recompute the date, and setProductionDate does not change the
 * epoch.
 */
package it.cybenex.app.and.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

import org.joda.time.DateTime;

public class SoloSystemInfo implements Serializable
{
    @Expose
    protected int serial;

    /**
     * Raw battery reading; getBatteryPerc derives the displayed percentage from it.
     */
    @Expose
    protected double battery;

    @Expose
    protected int maxActions;

    @Expose
    protected int actionsClonedMask;

    @Expose
    protected int maxUsers;

    /**
     * Production time in seconds since the Unix epoch, held as an int.
     */
    @Expose
    protected int productionDateEpoch;

    /**
     * Derived copy of productionDateEpoch; it is also exposed, so it is written to and read from
     * JSON alongside the epoch.
     */
    @Expose
    protected DateTime productionDate;

    @Expose
    protected int version;

    @Expose
    protected int systemOptions;

    @Expose
    protected boolean daylightSavingEnabled;

    @Expose
    protected String name;

    /**
     * Leaves every field at its default, with productionDate null, so Gson or the setters can fill
     * them.
     */
    public SoloSystemInfo()
    {

    }

    public SoloSystemInfo(int serial, double battery, int maxActions, int actionsClonedMask, int maxUsers, int productionDateEpoch, int version, int systemOptions, boolean daylightSavingEnabled, String name)
    {
        this.serial = serial;
        this.battery = battery;
        this.maxActions = maxActions;
        this.actionsClonedMask = actionsClonedMask;
        this.maxUsers = maxUsers;
        this.productionDateEpoch = productionDateEpoch;
        this.version = version;
        this.name = name;
        this.daylightSavingEnabled = daylightSavingEnabled;
        this.systemOptions = systemOptions;

        // The long literal makes the product a long: 1,500,000,000 seconds times 1000 is 1.5e12,
        // which would overflow an int multiplication.
        productionDate = new DateTime(productionDateEpoch * 1000l);
    }

    public int getActionsClonedMask()
    {
        return actionsClonedMask;
    }

    public double getBattery()
    {
        return battery;
    }

    /**
     * Multiplies the raw reading by a fixed factor with no clamping, so the result is not limited
     * to 0..100; for example, 3.0 gives about 90.9.
     */
    public double getBatteryPerc()
    {
        return battery * 30.303030303030305;
    }

    public int getMaxActions()
    {
        return maxActions;
    }

    public int getMaxUsers()
    {
        return maxUsers;
    }

    public String getName()
    {
        return name;
    }

    public DateTime getProductionDate()
    {
        return productionDate;
    }

    public int getProductionDateEpoch()
    {
        return productionDateEpoch;
    }

    public int getSerial()
    {
        return serial;
    }

    public int getSystemOptions()
    {
        return systemOptions;
    }

    public int getVersion()
    {
        return version;
    }

    public boolean isDaylightSavingEnabled()
    {
        return daylightSavingEnabled;
    }

    public void setActionsClonedMask(int actionsClonedMask)
    {
        this.actionsClonedMask = actionsClonedMask;
    }

    public void setBattery(double battery)
    {
        this.battery = battery;
    }

    /**
     * The float argument widens to double and lands in the same field that the double overload
     * sets.
     */
    public void setBattery(float battery)
    {
        this.battery = battery;
    }

    public void setDaylightSavingEnabled(boolean daylightSavingEnabled)
    {
        this.daylightSavingEnabled = daylightSavingEnabled;
    }

    public void setMaxActions(int maxActions)
    {
        this.maxActions = maxActions;
    }

    public void setMaxUsers(int maxUsers)
    {
        this.maxUsers = maxUsers;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setProductionDate(DateTime productionDate)
    {
        this.productionDate = productionDate;
    }

    public void setProductionDateEpoch(int productionDateEpoch)
    {
        this.productionDateEpoch = productionDateEpoch;
    }

    public void setSerial(int serial)
    {
        this.serial = serial;
    }

    public void setVersion(int version)
    {
        this.version = version;
    }

    @Override
    public String toString()
    {
        return "SoloSystemInfo{" +
                "serial=" + serial +
                ", battery=" + battery +
                ", maxActions=" + maxActions +
                ", actionsClonedMask=" + actionsClonedMask +
                ", maxUsers=" + maxUsers +
                ", productionDateEpoch=" + productionDateEpoch +
                ", productionDate=" + productionDate +
                ", version=" + version +
                ", systemOptions=" + systemOptions +
                ", daylightSavingEnabled=" + daylightSavingEnabled +
                ", name='" + name + '\'' +
                '}';
    }
}
