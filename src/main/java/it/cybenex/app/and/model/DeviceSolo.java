/*
 * Solo device model, pairing ControlDevice with Solo system info and a list of ActionSolo.
 * getActions returns a copy widened to ControlAction, so callers treat Solo and Dory actions
 * alike. The system info and the actions, including each action's remote settings, are @Expose and
 * travel in Gson conversion.
 */
package it.cybenex.app.and.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DeviceSolo extends ControlDevice implements Serializable {

    @Expose
    protected SoloSystemInfo systemInfo;
    @Expose
    protected List<ActionSolo> actions = new ArrayList<>();

    public DeviceSolo() {
        super();
    }

    public void addAction(ActionSolo action) {
        this.actions.add(action);
    }

    /**
     * Builds a new list on each call, so edits to it do not reach this device's own actions.
     */
    @Override
    public List<ControlAction> getActions() {
        List<ControlAction> list = new ArrayList<>();
        list.addAll(actions);
        return list;
    }

    public SoloSystemInfo getSystemInfo() {
        return systemInfo;
    }

    @Override
    public void removeActions() {
        actions.clear();
    }

    /**
     * Appends to the current actions rather than replacing them; only removeActions empties the
     * list.
     */
    public void setActions(List<ActionSolo> actions) {
        this.actions.addAll(actions);
    }

    public void setSystemInfo(SoloSystemInfo systemInfo) {
        this.systemInfo = systemInfo;
    }

    public DeviceSolo(DeviceType deviceType, int serial) {
        super(deviceType, serial);
    }

    public DeviceSolo(DeviceType deviceType, String address, int serial, boolean needPin, boolean needDate, int counter, String name) {
        super(deviceType, address, serial, needPin, needDate, counter, name);
    }
}
