package it.cybenex.app.and.model;

import com.google.gson.annotations.Expose;

import it.app3.android.ut.adapter.AbstractModel;

/**
 * One app installation of a user, sent to the cloud so it can reach this device.
 */
public class ControlUserInstallation extends AbstractModel {

    /**
     * Given by the cloud; read but never sent.
     */
    @Expose(serialize = false)
    Long id;

    @Expose
    String deviceType;

    @Expose
    String deviceUid;

    @Expose
    String userUid;

    public ControlUserInstallation() {
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setDeviceUid(String deviceUid) {
        this.deviceUid = deviceUid;
    }

    public void setUserUid(String userUid) {
        this.userUid = userUid;
    }

    @Override
    public String toString() {
        return "ControlUserInstallation{" + "id=" + id + ", deviceType='" + deviceType + '\'' + ", deviceUid='" + deviceUid + '\'' + ", userUid='" + userUid + '\'' + '}';
    }
}
