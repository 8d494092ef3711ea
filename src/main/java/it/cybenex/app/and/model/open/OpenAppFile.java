/*
 * Holds the metadata of one file tied to a configuration: its URL, original name, title and
 * description, on top of the AbstractModel base. Gson reads every exposed field, but id is only
 * taken in and never written out.
 */
package it.cybenex.app.and.model.open;

import com.google.gson.annotations.Expose;

import it.app3.android.ut.adapter.AbstractModel;

public class OpenAppFile extends AbstractModel {

    @Expose
    Long configurationId;

    /**
     * With serialize = false, id is filled when JSON is parsed but left out when an instance is
     * written through an Expose-filtering Gson, so outgoing JSON carries no id.
     */
    @Expose(serialize = false)
    Long id;

    @Expose
    String fileUrl;

    @Expose
    String originalFileName;

    @Expose
    String title;

    @Expose
    String description;

    public Long getConfigurationId() {
        return configurationId;
    }

    public String getDescription() {
        return description;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public Long getId() {
        return id;
    }

    public String getOriginalFileName() {
        return originalFileName;
    }

    public String getTitle() {
        return title;
    }

    public void setConfigurationId(Long configurationId) {
        this.configurationId = configurationId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setOriginalFileName(String originalFileName) {
        this.originalFileName = originalFileName;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Includes id even though Gson never writes it.
     */
    @Override
    public String toString() {
        return "OpenAppFile{" +
                "id=" + id +
                ", configurationId=" + configurationId +
                ", fileUrl='" + fileUrl + '\'' +
                ", originalFileName='" + originalFileName + '\'' +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                '}';
    }
}
