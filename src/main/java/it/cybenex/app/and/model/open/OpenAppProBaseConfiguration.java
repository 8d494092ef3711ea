/*
 * Carries bundled base settings: an id, five colour strings and an app context, which
 * OpenAppProConfig.loadBaseProConfig parses from a raw JSON resource. Only @Expose fields are
 * mapped. Unlike OpenAppConfiguration, this class has no DateTime field and no default appContext.
 */
package it.cybenex.app.and.model.open;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class OpenAppProBaseConfiguration implements Serializable {

    /**
     * Boxed Long. loadBaseProConfig unboxes it into a long, so JSON without an id throws there and
     * the load returns false.
     */
    @Expose
    Long id;
    @Expose
    String primaryColor;
    @Expose
    String primaryDarkColor;
    @Expose
    String accentColor;
    @Expose
    String textColor;
    @Expose
    String textHighlightColor;
    /**
     * No constructor sets a default, so this stays null when the JSON lacks it.
     */
    @Expose
    String appContext;

    public String getAccentColor() {
        return accentColor;
    }

    public String getAppContext() {
        return appContext;
    }

    public Long getId() {
        return id;
    }

    public String getPrimaryColor() {
        return primaryColor;
    }

    public String getPrimaryDarkColor() {
        return primaryDarkColor;
    }

    public String getTextColor() {
        return textColor;
    }

    public String getTextHighlightColor() {
        return textHighlightColor;
    }

    public void setAccentColor(String accentColor) {
        this.accentColor = accentColor;
    }

    public void setAppContext(String appContext) {
        this.appContext = appContext;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setPrimaryColor(String primaryColor) {
        this.primaryColor = primaryColor;
    }

    public void setPrimaryDarkColor(String primaryDarkColor) {
        this.primaryDarkColor = primaryDarkColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public void setTextHighlightColor(String textHighlightColor) {
        this.textHighlightColor = textHighlightColor;
    }

    /**
     * Lists all seven fields for logging, and null values print as the text null.
     */
    @Override
    public String toString() {
        return "OpenAppProBaseConfiguration{" +
                "id=" + id +
                ", primaryColor='" + primaryColor + '\'' +
                ", primaryDarkColor='" + primaryDarkColor + '\'' +
                ", accentColor='" + accentColor + '\'' +
                ", textColor='" + textColor + '\'' +
                ", textHighlightColor='" + textHighlightColor + '\'' +
                ", appContext='" + appContext + '\'' +
                '}';
    }
}
