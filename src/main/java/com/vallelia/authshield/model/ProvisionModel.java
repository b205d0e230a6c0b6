package com.vallelia.authshield.model;

/**
 * One account of the getAssociatedUsers answer, as Gson reads it: whether the account must be
 * provisioned again and in how many days.
 */
public class ProvisionModel {

    private String appId;
    private String domainName;
    private String username;
    private String reProvisioningStatus;
    private int noOfDays;

    public String getAppId() {
        return appId;
    }

    public String getDomainName() {
        return domainName;
    }

    public String getUsername() {
        return username;
    }

    public String getReProvisioningStatus() {
        return reProvisioningStatus;
    }

    public int getNoOfDays() {
        return noOfDays;
    }
}
