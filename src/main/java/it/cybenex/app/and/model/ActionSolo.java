/*
 * Action of a Solo device, extending ControlAction with remote-control settings: type and subtype
 * bytes, a remoteAls flag, a frequency, an FM flag, an opening time and a cloned flag. All seven
 * extra fields are @Expose, so they travel with the inherited fields in Gson conversion. Equality
 * and view tags still come from ControlAction, so two actions that differ only in these settings
 * compare equal.
 */
package it.cybenex.app.and.model;

import com.google.gson.annotations.Expose;

public class ActionSolo extends ControlAction   {

    /**
     * Type and subtype are stored as signed Java bytes, so raw values above 127 read back as
     * negative numbers.
     */
    @Expose
    protected byte remoteType;
    @Expose
    protected byte remoteSubType;
    @Expose
    protected boolean remoteAls;
    @Expose
    protected double remoteFreq;
    @Expose
    protected boolean remoteIsFM;
    @Expose
    protected int openingTime;
    @Expose
    protected boolean cloned;

    public ActionSolo() {
        super();
    }

    public int getOpeningTime() {
        return openingTime;
    }

    public double getRemoteFreq() {
        return remoteFreq;
    }

    public byte getRemoteSubType() {
        return remoteSubType;
    }

    public byte getRemoteType() {
        return remoteType;
    }

    public boolean isCloned() {
        return cloned;
    }

    public boolean isRemoteAls() {
        return remoteAls;
    }

    public boolean isRemoteIsFM() {
        return remoteIsFM;
    }

    public void setCloned(boolean cloned) {
        this.cloned = cloned;
    }

    public void setOpeningTime(int openingTime) {
        this.openingTime = openingTime;
    }

    public void setRemoteAls(boolean remoteAls) {
        this.remoteAls = remoteAls;
    }

    public void setRemoteFreq(double remoteFreq) {
        this.remoteFreq = remoteFreq;
    }

    public void setRemoteIsFM(boolean remoteIsFM) {
        this.remoteIsFM = remoteIsFM;
    }

    public void setRemoteSubType(byte remoteSubType) {
        this.remoteSubType = remoteSubType;
    }

    public void setRemoteType(byte remoteType) {
        this.remoteType = remoteType;
    }

    /**
     * Lists the seven remote fields first, then the inherited name, serial, address, icon and
     * number.
     */
    @Override
    public String toString() {
        return "ActionSolo{" +
                "remoteType=" + remoteType +
                ", remoteSubType=" + remoteSubType +
                ", remoteAls=" + remoteAls +
                ", remoteFreq=" + remoteFreq +
                ", remoteIsFM=" + remoteIsFM +
                ", openingTime=" + openingTime +
                ", cloned=" + cloned +
                ", name='" + name + '\'' +
                ", serial=" + serial +
                ", address='" + address + '\'' +
                ", icon=" + icon +
                ", number=" + number +
                '}';
    }


    public ActionSolo(int number, String address, int serial) {
        super(number, address, serial);
    }

    public ActionSolo(int number, String address, int serial, String name, int icon) {
        super(number, address, serial, name, icon);
    }

    /**
     * The base constructor sets number, address, serial, name and icon first; the seven remote
     * settings are then copied exactly as given, with no range checks.
     */
    public ActionSolo(int number, String address, int serial, String name, int icon, byte remoteType, byte remoteSubType, boolean remoteAls, double remoteFreq, boolean remoteIsFM, int openingTime, boolean cloned) {
        super(number, address, serial, name, icon);

        this.remoteType = remoteType;
        this.remoteSubType = remoteSubType;
        this.remoteAls = remoteAls;
        this.remoteFreq = remoteFreq;
        this.remoteIsFM = remoteIsFM;
        this.openingTime = openingTime;
        this.cloned = cloned;
    }

    /**
     * Returns 0 like the base class, so equals and getActionViewTag in ControlAction see the same
     * cloud id for every ActionSolo.
     */
    @Override
    public int getCloudId() {
        return 0;
    }
}
