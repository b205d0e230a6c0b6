/*
 * Plain data holder for account, server and app settings that Gson reads from or writes to JSON.
 * Each field carries @SerializedName, so its JSON key stays fixed even if the Java field is
 * renamed. Each field also carries @Expose, which only takes effect when Gson is built with
 * excludeFieldsWithoutExposeAnnotation. Gson fills fields by reflection, so setters are not called
 * during parsing, and a key absent from the JSON leaves its field null. Numeric fields use boxed
 * types, so null can stand for a missing value. The secure-flag accessors are the one place where
 * method names and fields do not line up one to one.
 */
package com.vallelia.authshield.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Credentials {

    @Expose
    @SerializedName("appId")
    private String appId;
    @Expose
    @SerializedName("application")
    private String application;
    @Expose
    @SerializedName("c")
    private String c;
    @Expose
    @SerializedName("domainName")
    private String domainName;
    @Expose
    @SerializedName("ipAddress")
    private String ipAddress;
    @Expose
    @SerializedName("li")
    private String li;
    @Expose
    @SerializedName("licenseKey")
    private String licenseKey;
    /**
     * This is Long rather than long, so JSON without ntpoffset leaves it null. Unboxing it to long
     * in that case throws NullPointerException.
     */
    @Expose
    @SerializedName("ntpoffset")
    private Long ntpoffset;
    @Expose
    @SerializedName("organisation")
    private String organisation;
    @Expose
    @SerializedName("pi")
    private String pi;
    @Expose
    @SerializedName("port")
    private String port;
    /**
     * This is the String form of the flag. Its Integer counterpart is secureFlagint below. The two
     * are stored and serialized separately, so setting one never updates the other.
     */
    @Expose
    @SerializedName("secureFlag")
    private String secureFlag;
    @Expose
    @SerializedName("autoid")
    private Integer autoid;
    @Expose
    @SerializedName("secureFlagint")
    private Integer secureFlagint;
    @Expose
    @SerializedName("userxml")
    private String userxml;
    @Expose
    @SerializedName("appIp")
    private String appIp;
    @Expose
    @SerializedName("appPort")
    private String appPort;
    /**
     * This is Integer, so an absent counter stays null instead of becoming 0.
     */
    @Expose
    @SerializedName("counter")
    private Integer counter;
    @Expose
    @SerializedName("device")
    private String device;

    @Expose
    @SerializedName("passWd")
    private String passWd;
    @Expose
    @SerializedName("publicKey")
    private String publicKey;
    @Expose
    @SerializedName("pushIp")
    private String pushIp;
    @Expose
    @SerializedName("pushPort")
    private String pushPort;
    /**
     * The JSON key is "Seed" with a capital S, while the field and its accessors use lowercase. A
     * document keyed "seed" would not populate this field.
     */
    @Expose
    @SerializedName("Seed")
    private String seed;
    @Expose
    @SerializedName("usrName")
    private String usrName;


    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public Integer getAutoid() {
        return autoid;
    }

    public void setAutoid(Integer autoid) {
        this.autoid = autoid;
    }

    public Integer getSecureFlagint() {
        return secureFlagint;
    }

    public void setSecureFlagint(Integer secureFlagint) {
        this.secureFlagint = secureFlagint;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public String getC() {
        return c;
    }

    public void setC(String c) {
        this.c = c;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getLi() {
        return li;
    }

    public void setLi(String li) {
        this.li = li;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    public Long getNtpoffset() {
        return ntpoffset;
    }

    public void setNtpoffset(Long ntpoffset) {
        this.ntpoffset = ntpoffset;
    }

    public String getOrganisation() {
        return organisation;
    }

    public void setOrganisation(String organisation) {
        this.organisation = organisation;
    }

    public String getPi() {
        return pi;
    }

    public void setPi(String pi) {
        this.pi = pi;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    /**
     * This overloads setSecureFlag(Integer) below. A call with a literal null does not compile
     * because both overloads apply, so cast the argument to choose one.
     */
    public void setSecureFlag(String secureFlag) {
        this.secureFlag = secureFlag;
    }

    public String getUserxml() {
        return userxml;
    }

    public void setUserxml(String userxml) {
        this.userxml = userxml;
    }

    public String getAppIp() {
        return appIp;
    }

    public void setAppIp(String appIp) {
        this.appIp = appIp;
    }

    public String getAppPort() {
        return appPort;
    }

    public void setAppPort(String appPort) {
        this.appPort = appPort;
    }

    public Integer getCounter() {
        return counter;
    }

    public void setCounter(Integer counter) {
        this.counter = counter;
    }

    public String getPassWd() {
        return passWd;
    }

    public void setPassWd(String passWd) {
        this.passWd = passWd;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getPushIp() {
        return pushIp;
    }

    public void setPushIp(String pushIp) {
        this.pushIp = pushIp;
    }

    public String getPushPort() {
        return pushPort;
    }

    public void setPushPort(String pushPort) {
        this.pushPort = pushPort;
    }

    /**
     * This returns secureFlagint, the same value as getSecureFlagint, not the String secureFlag.
     * No accessor in this class returns the String field.
     */
    public Integer getSecureFlag() {
        return secureFlagint;
    }

    /**
     * This writes secureFlagint exactly as setSecureFlagint does and leaves the String secureFlag
     * untouched.
     */
    public void setSecureFlag(Integer secureFlagint) {
        this.secureFlagint = secureFlagint;
    }

    public String getSeed() {
        return seed;
    }

    public void setSeed(String seed) {
        this.seed = seed;
    }

    public String getUsrName() {
        return usrName;
    }

    public void setUsrName(String usrName) {
        this.usrName = usrName;
    }

}
