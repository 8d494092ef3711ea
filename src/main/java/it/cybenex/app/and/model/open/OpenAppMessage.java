package it.cybenex.app.and.model.open;

import com.google.gson.annotations.Expose;

import it.app3.android.ut.adapter.AbstractModel;

import java.io.Serializable;

/**
 * A message of an installer's configuration: list rows show title and message, the details screen
 * shows the HTML content. Its id is the contentId of the openMessage push.
 */
public class OpenAppMessage extends AbstractModel implements Serializable {

    @Expose(serialize = false)
    Long id;

    @Expose
    Long configurationId;

    @Expose
    String title;

    @Expose
    String message;

    @Expose
    String content;

    public String getContent() {
        return content;
    }

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return "OpenAppMessage{" +
                "id=" + id +
                ", configurationId=" + configurationId +
                ", title='" + title + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
