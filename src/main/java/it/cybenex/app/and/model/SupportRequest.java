/*
 * Carries one support message for a device, with an optional image string, coordinates and text
 * about the phone and the app, as Gson @Expose fields for sending. The three-argument constructor
 * fills only the serial, message and image. The rest are set through setters; unset coordinates
 * stay 0.0 and unset strings stay null.
 */
package it.cybenex.app.and.model;

import com.google.gson.annotations.Expose;

import it.app3.android.ut.adapter.AbstractModel;

import java.io.Serializable;

public class SupportRequest extends AbstractModel implements Serializable
{
    @Expose
    int deviceSerial;

    @Expose
    String message;

    @Expose
    String imageData;

    /**
     * These are primitive doubles, so an unset location cannot be told apart from a real 0.0, 0.0
     * position.
     */
    @Expose
    double latitude;

    @Expose
    double longitude;

    @Expose
    String smartphoneInfo;

    @Expose
    String appInfo;

    public SupportRequest()
    {
    }

    /**
     * Does not touch latitude, longitude, smartphoneInfo or appInfo.
     */
    public SupportRequest(int deviceSerial, String message, String imageData)
    {
        this.deviceSerial = deviceSerial;
        this.message = message;
        this.imageData = imageData;
    }

    public String getAppInfo()
    {
        return appInfo;
    }

    public int getDeviceSerial()
    {
        return deviceSerial;
    }

    public String getImageData()
    {
        return imageData;
    }

    public double getLatitude()
    {
        return latitude;
    }

    public double getLongitude()
    {
        return longitude;
    }

    public String getMessage()
    {
        return message;
    }

    public String getSmartphoneInfo()
    {
        return smartphoneInfo;
    }

    public void setAppInfo(String appInfo)
    {
        this.appInfo = appInfo;
    }

    public void setDeviceSerial(int deviceSerial)
    {
        this.deviceSerial = deviceSerial;
    }

    public void setImageData(String imageData)
    {
        this.imageData = imageData;
    }

    public void setLatitude(double latitude)
    {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude)
    {
        this.longitude = longitude;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public void setSmartphoneInfo(String smartphoneInfo)
    {
        this.smartphoneInfo = smartphoneInfo;
    }

    /**
     * Includes imageData in full, so the text grows with the length of the image string.
     */
    @Override
    public String toString()
    {
        return "SupportRequest{" +
                "deviceSerial=" + deviceSerial +
                ", message='" + message + '\'' +
                ", imageData='" + imageData + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", smartphoneInfo='" + smartphoneInfo + '\'' +
                ", appInfo='" + appInfo + '\'' +
                '}';
    }
}
