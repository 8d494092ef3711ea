package it.cybenex.app.and.model.link.push;

import java.io.Serializable;
import java.util.Map;

/**
 * Push sent when a link answers the cloud again.
 */
public class LinkOnlinePush implements Serializable {

    String linkName;

    /**
     * A missing linkName stays null.
     */
    public static LinkOnlinePush parse(Map<String, String> data) {
        LinkOnlinePush p = new LinkOnlinePush();
        p.linkName = data.get("linkName");
        return p;
    }

    public String getLinkName() {
        return linkName;
    }

    @Override
    public String toString() {
        return "LinkOnlinePush{" + "linkName='" + linkName + '\'' + '}';
    }
}
