/*
 * Holds the title and HTML content of an installer's custom page as the cloud sends it; id is
 * marked serialize = false, so it is read but not written back.
 */
package it.cybenex.app.and.model.open;

import com.google.gson.annotations.Expose;

import it.app3.android.ut.adapter.AbstractModel;

/**
 * The custom page of an installer's configuration: a title and HTML content.
 */
public class OpenAppPage extends AbstractModel {

    @Expose(serialize = false)
    Long id;

    @Expose
    Long configurationId;

    @Expose
    String title;

    @Expose
    String content;

    public String getContent() {
        return content;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        // The HTML content is left out, so logging a page prints only its ids and title.
        return "OpenAppPage{" +
                "id=" + id +
                ", configurationId=" + configurationId +
                ", title='" + title + '\'' +
                '}';
    }
}
