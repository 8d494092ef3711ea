/*
 * Represents a push message's title, text and numeric content id, built by parse from a string
 * key-value map.
 */
package it.cybenex.app.and.model.open;

import java.io.Serializable;
import java.util.Map;

public class OpenAppMessagePush implements Serializable {

    String type;
    String message;
    String title;
    long contentId;

    /**
     * Reads the title, message and contentId keys, and never sets type, which stays null.
     * contentId must hold a decimal long, so "42" gives 42. A missing or non-numeric value makes
     * Long.parseLong throw NumberFormatException, which reaches the caller.
     */
    public static OpenAppMessagePush parse(Map<String,String> data) {
        String title=data.get("title");
        String message=data.get("message");
        long contentId=Long.parseLong(data.get("contentId"));
        OpenAppMessagePush p = new OpenAppMessagePush();
        p.setTitle(title);
        p.setMessage(message);
        p.setContentId(contentId);
        return p;
    }

    public long getContentId() {
        return contentId;
    }

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public void setContentId(long contentId) {
        this.contentId = contentId;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "OpenAppMessagePush{" +
                "type='" + type + '\'' +
                ", message='" + message + '\'' +
                ", title='" + title + '\'' +
                ", contentId=" + contentId +
                '}';
    }
}
