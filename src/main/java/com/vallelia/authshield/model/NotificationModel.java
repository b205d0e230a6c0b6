/*
 * Mutable holder for one pushed login request, turned to and from JSON by Gson through its fields.
 * Annotated fields map to capitalised keys such as "User" or "PushQuery". The unannotated appId,
 * city, country and extraSecurity use their Java names as keys under Gson's default naming.
 * Getters and setters only copy values, and nothing is checked or derived. A key missing from the
 * JSON leaves its field null. myloc is filled only through its setter.
 */
package com.vallelia.authshield.model;

import com.google.gson.annotations.SerializedName;

/**
 * One pushed login request. Its JSON names are the push payload's keys, so Gson turns it back into
 * the JSON that NotifyScreen, ExtraLayerSecurity and UpdateMail read. myloc, the joined location,
 * is not part of the payload and is left out of the JSON.
 */
public class NotificationModel {

    @SerializedName("User")
    private String user;
    @SerializedName("Organization")
    private String organization;
    @SerializedName("IP")
    private String ip;
    /**
     * With no annotation the JSON key is "appId" itself, so renaming this field changes the
     * payload key Gson reads and writes.
     */
    private String appId;
    @SerializedName("AppName")
    private String appName;
    @SerializedName("Date")
    private String date;
    private String city;
    private String country;
    @SerializedName("Key")
    private String key;
    @SerializedName("PushQuery")
    private String pushQuery;
    private String extraSecurity;
    /**
     * Being transient, Gson neither writes nor fills this field, so after a round trip through
     * JSON it is null until setMyloc is called again.
     */
    private transient String myloc;

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    /**
     * The JSON key for this value is "IP", not the field name ip.
     */
    public String getIP() {
        return ip;
    }

    public void setIP(String ip) {
        this.ip = ip;
    }

    /**
     * Writes the same field as setIP, so getIP returns the value whichever spelling was used.
     */
    public void setiP(String ip) {
        this.ip = ip;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getPushQuery() {
        return pushQuery;
    }

    public void setPushQuery(String pushQuery) {
        this.pushQuery = pushQuery;
    }

    public String getExtraSecurity() {
        return extraSecurity;
    }

    public void setExtraSecurity(String extraSecurity) {
        this.extraSecurity = extraSecurity;
    }

    public String getMyloc() {
        return myloc;
    }

    public void setMyloc(String myloc) {
        this.myloc = myloc;
    }
}
