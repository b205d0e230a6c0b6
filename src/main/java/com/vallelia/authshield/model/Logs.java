/*
 * Mutable bean holding the fields of one log entry. An instance is built through the public
 * no-argument constructor, filled by setters and read back through getters, with no JSON
 * annotations or validation applied. rankey and appId start as empty strings and id starts at 0.
 * The other String fields stay null until they are set.
 */
package com.vallelia.authshield.model;

public class Logs {
    /**
     * These two fields have no access modifier, so they are package-private. Classes in
     * com.vallelia.authshield.model can read or assign them directly, bypassing the setters.
     */
    String rankey = "";
    String appId = "";
    private String appName;
    private String ipAdd;
    private String usrQuery;
    private String usrName;
    private String orgName;
    /**
     * This is explicitly 0, the same as the int default. usrResult below also defaults to 0, so an
     * unset result cannot be told apart from a stored 0.
     */
    private int id = 0;
    private String usrLoc;
    private int usrResult;
    /**
     * The three time fields are plain strings stored exactly as passed. Nothing here parses them
     * or keeps them consistent with one another.
     */
    private String formatedDT;
    private String orgnlTime;
    private String timeStamp;


    /**
     * This is the only constructor, so every instance starts with the field defaults above.
     */
    public Logs() {

    }

    public String getRankey() {
        return rankey;
    }

    public void setRankey(String rankey) {
        this.rankey = rankey;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getIpAdd() {
        return ipAdd;
    }

    public void setIpAdd(String ipAdd) {
        this.ipAdd = ipAdd;
    }

    public String getUsrQuery() {
        return usrQuery;
    }

    public void setUsrQuery(String usrQuery) {
        this.usrQuery = usrQuery;
    }

    public String getUsrName() {
        return usrName;
    }

    public void setUsrName(String usrName) {
        this.usrName = usrName;
    }

    public String getUsrLoc() {
        return usrLoc;
    }

    public void setUsrLoc(String usrLoc) {
        this.usrLoc = usrLoc;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public int getUsrResult() {
        return usrResult;
    }

    public void setUsrResult(int usrResult) {
        this.usrResult = usrResult;
    }

    public String getFormatedDT() {
        return formatedDT;
    }

    public void setFormatedDT(String formatedDT) {
        this.formatedDT = formatedDT;
    }

    public String getOrgnlTime() {
        return orgnlTime;
    }

    public void setOrgnlTime(String orgnlTime) {
        this.orgnlTime = orgnlTime;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }
}
