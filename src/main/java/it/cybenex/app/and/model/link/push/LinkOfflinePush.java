package it.cybenex.app.and.model.link.push;

import java.io.Serializable;
import java.util.Map;

/**
 * Push sent when a link stops answering the cloud.
 */
public class LinkOfflinePush implements Serializable {

    String linkName;

    /**
     * A missing linkName stays null.
     */
    public static LinkOfflinePush parse(Map<String, String> data) {
        LinkOfflinePush p = new LinkOfflinePush();
        p.linkName = data.get("linkName");
        return p;
    }

    public String getLinkName() {
        return linkName;
    }

    @Override
    public String toString() {
        return "LinkOfflinePush{" + "linkName='" + linkName + '\'' + '}';
    }
}
