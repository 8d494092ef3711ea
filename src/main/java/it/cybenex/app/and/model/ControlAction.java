/*
 * Base model for an action on a control device, identified by device serial, action number and
 * cloud id, with a display name, an icon and an address. Equality and the view tag are both built
 * from that identity triple. Subclasses override getCloudId to take part in it. A name that is
 * null, empty or starts with NONAME counts as unset.
 */
package it.cybenex.app.and.model;

import com.google.gson.annotations.Expose;

import it.app3.android.ut.adapter.AbstractModel;

import java.io.Serializable;

public class ControlAction extends AbstractModel implements Serializable {

    @Expose
    protected int icon;
    @Expose
    protected String name;
    @Expose
    protected int number;
    @Expose
    protected String address;
    @Expose
    protected int serial;

    public ControlAction() {
        super();
    }

    /**
     * Resets to the placeholder name, which isNameInvalid then reports as invalid; number, address
     * and serial are kept.
     */
    public void clear() {
        icon = 0;
        name = "NONAME";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ControlAction && ((ControlAction)o).getSerial() == getSerial() && ((ControlAction)o).getNumber() == getNumber() && ((ControlAction)o).getCloudId() == getCloudId();
    }

    /**
     * Joins the three ids without separators, e.g. serial 1234, number 5 and cloud id 0 give
     * "ActionView123450".
     */
    public String getActionViewTag() {
        return "ActionView" + getSerial() + getNumber() + getCloudId();
    }

    public String getAddress() {
        return this.address;
    }

    public int getIcon() {
        return this.icon;
    }

    /**
     * Replaces a null name with an empty string on first read, so callers never get null;
     * isNameInvalid still treats that empty name as invalid.
     */
    public String getName() {
        if (this.name == null) { this.name = ""; }
        return this.name;
    }

    public int getNumber() {
        return this.number;
    }

    public int getSerial() {
        return this.serial;
    }

    /**
     * Checks the raw field rather than getName, so a null name counts as invalid whether or not
     * getName has run.
     */
    public boolean isNameInvalid() {
        return isNameInvalid(name);
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public void setSerial(int serial) {
        this.serial = serial;
    }

    public ControlAction(int number, String address, int serial) {
        this.number = number;
        this.address = address;
        this.serial = serial;
    }

    /**
     * Example: "NONAME2" is invalid because of its prefix, while "Gate" is valid.
     */
    public boolean isNameInvalid(String n) {
        return n == null || n.equals("") || n.startsWith("NONAME");
    }

    public ControlAction(int number, String address, int serial, String name, int icon) {
        this.number = number;
        this.address = address;
        this.serial = serial;
        setName(name);
        setIcon(icon);
    }

    public int getCloudId() {
        return 0;
    }

    /**
     * Returns the same value for every instance, which stays consistent with equals; hash-based
     * collections rely on equals alone.
     */
    @Override
    public int hashCode() {
        return 0;
    }
}
