/*
 * Describes a branded app setup: contact details, logo and background image URLs, an optional
 * custom page, theme colour strings, two flags and creation and update times. Only the @Expose
 * fields take part in the Gson mapping that OpenAppConfig uses, and Serializable lets instances go
 * through Java serialization. OpenAppConfig compares updateAt between the stored instance and an
 * incoming one to decide whether to apply the theme again.
 */
package it.cybenex.app.and.model.open;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

import org.joda.time.DateTime;

public class OpenAppConfiguration implements Serializable {

    /**
     * Default for appContext. Gson calls a no-argument constructor when one exists, so JSON
     * without appContext keeps this value rather than null.
     */
    public static final String DEFAULT_CONTEXT = "Open";

    /**
     * Boxed Long, so a missing id stays null instead of 0.
     */
    @Expose
    Long id;
    @Expose
    String logoImageUrl;
    @Expose
    String website;
    @Expose
    String email;
    @Expose
    String phone;
    @Expose
    String company;
    @Expose
    String address;
    /**
     * Primitive boolean, so it reads as false when absent from JSON and can never be null.
     */
    @Expose
    boolean customPageAvailable;
    @Expose
    String customPageTitle;
    @Expose
    String customPageDescription;
    /**
     * Colour fields are plain strings. Nothing here checks their format, so that is left to
     * whoever applies them.
     */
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
    @Expose
    String appContext;
    @Expose
    boolean show1ControlAssistance;
    /**
     * createdAt and updateAt have no setters here. They are filled by Gson through the registered
     * DateTime adapters or by code in the same package.
     */
    @Expose
    DateTime createdAt;
    /**
     * Compared in OpenAppConfig.setConfig: a stored value earlier than the incoming one leads to
     * the theme being applied again, and a null stored value never does.
     */
    @Expose
    DateTime updateAt;
    @Expose
    String backgroundImageUrl;

    /**
     * Gson's deserialization overwrites this default whenever the JSON supplies appContext.
     */
    public OpenAppConfiguration()  {
        appContext=DEFAULT_CONTEXT;
    }

    public String getAccentColor() {
        return accentColor;
    }

    public String getAddress() {
        return address;
    }

    public String getAppContext() {
        return appContext;
    }

    public String getBackgroundImageUrl() {
        return backgroundImageUrl;
    }

    public String getCompany() {
        return company;
    }

    public DateTime getCreatedAt() {
        return createdAt;
    }

    public String getCustomPageDescription() {
        return customPageDescription;
    }

    public String getCustomPageTitle() {
        return customPageTitle;
    }

    public String getEmail() {
        return email;
    }

    public Long getId() {
        return id;
    }

    public String getLogoImageUrl() {
        return logoImageUrl;
    }

    public String getPhone() {
        return phone;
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

    public DateTime getUpdateAt() {
        return updateAt;
    }

    public String getWebsite() {
        return website;
    }

    public boolean isCustomPageAvailable() {
        return customPageAvailable;
    }

    public boolean isShow1ControlAssistance() {
        return show1ControlAssistance;
    }

    public void setAccentColor(String accentColor) {
        this.accentColor = accentColor;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setAppContext(String appContext) {
        this.appContext = appContext;
    }

    public void setBackgroundImageUrl(String backgroundImageUrl) {
        this.backgroundImageUrl = backgroundImageUrl;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setCustomPageAvailable(boolean customPageAvailable) {
        this.customPageAvailable = customPageAvailable;
    }

    public void setCustomPageDescription(String customPageDescription) {
        this.customPageDescription = customPageDescription;
    }

    public void setCustomPageTitle(String customPageTitle) {
        this.customPageTitle = customPageTitle;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setLogoImageUrl(String logoImageUrl) {
        this.logoImageUrl = logoImageUrl;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPrimaryColor(String primaryColor) {
        this.primaryColor = primaryColor;
    }

    public void setPrimaryDarkColor(String primaryDarkColor) {
        this.primaryDarkColor = primaryDarkColor;
    }

    public void setShow1ControlAssistance(boolean show1ControlAssistance) {
        this.show1ControlAssistance = show1ControlAssistance;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public void setTextHighlightColor(String textHighlightColor) {
        this.textHighlightColor = textHighlightColor;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    /**
     * Concatenation prints null fields as the text null. createdAt and updateAt appear through
     * DateTime's own toString.
     */
    @Override
    public String toString() {
        return "OpenAppConfiguration{" +
                "id=" + id +
                ", logoImageUrl='" + logoImageUrl + '\'' +
                ", backgroundImageUrl='" + backgroundImageUrl + '\'' +
                ", website='" + website + '\'' +
                ", email='" + email + '\'' +
                ", phone='" + phone + '\'' +
                ", company='" + company + '\'' +
                ", address='" + address + '\'' +
                ", customPageAvailable='" + customPageAvailable + '\'' +
                ", show1ControlAssistance=" + show1ControlAssistance +
                ", customPageTitle=" + customPageTitle +
                ", customPageDescription=" + customPageDescription +
                ", primaryColor='" + primaryColor + '\'' +
                ", primaryDarkColor='" + primaryDarkColor + '\'' +
                ", accentColor='" + accentColor + '\'' +
                ", textColor='" + textColor + '\'' +
                ", textHighlightColor='" + textHighlightColor + '\'' +
                ", appContext='" + appContext + '\'' +
                ", createdAt='" + createdAt + '\'' +
                ", updateAt='" + updateAt + '\'' +
                '}';
    }
}
