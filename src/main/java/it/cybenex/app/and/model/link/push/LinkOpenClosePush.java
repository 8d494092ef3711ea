package it.cybenex.app.and.model.link.push;

import java.io.Serializable;
import java.util.Map;

/**
 * Push with the outcome of an action run through a link: which link, device and action, who asked,
 * and "success" or the error text as result.
 */
public class LinkOpenClosePush implements Serializable {

    int linkSerial;
    int deviceSerial;
    int action;
    String result;
    String actionName;
    String userName;

    /**
     * The three numbers must be present and numeric, or Integer.parseInt throws; the texts may be
     * null.
     */
    public static LinkOpenClosePush parse(Map<String, String> data) {
        LinkOpenClosePush p = new LinkOpenClosePush();
        p.linkSerial = Integer.parseInt(data.get("linkSerial"));
        p.deviceSerial = Integer.parseInt(data.get("deviceSerial"));
        p.action = Integer.parseInt(data.get("action"));
        p.result = data.get("result");
        p.actionName = data.get("actionName");
        p.userName = data.get("userName");
        return p;
    }

    public int getAction() {
        return action;
    }

    public String getActionName() {
        return actionName;
    }

    public int getDeviceSerial() {
        return deviceSerial;
    }

    public int getLinkSerial() {
        return linkSerial;
    }

    public String getResult() {
        return result;
    }

    public String getUserName() {
        return userName;
    }

    @Override
    public String toString() {
        return "LinkOpenClosePush{" + "linkSerial=" + linkSerial + ", deviceSerial=" + deviceSerial + ", action=" + action + ", result='" + result + '\'' + ", actionName='" + actionName + '\'' + ", userName='" + userName + '\'' + '}';
    }
}
