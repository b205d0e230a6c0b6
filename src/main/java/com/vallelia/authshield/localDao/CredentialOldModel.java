/*
 * Plain mutable holder for the eleven fields of one old-format credential row: each field has only
 * a getter and a setter, with no checks or conversion, so the string fields start as null and
 * secureFlag, counter and keyId start at 0 until set.
 */
package com.vallelia.authshield.localDao;

/**
 * One credential row of the old (version 1) database, as DatabaseHandler.getOldRecord and
 * CredentialOldDatabase read it before it is carried into the current table.
 */
public class CredentialOldModel {

    private String usrName;
    private String passWd;
    private String publicKey;
    /**
     * Both ports are kept as text, so nothing here checks that they hold digits or a valid range.
     */
    private String appIp;
    private String appPort;
    private String pushIp;
    private String pushPort;
    /**
     * As a primitive int, an unset value reads as 0, which cannot be told apart from a stored 0.
     */
    private int secureFlag;
    private String seed;
    private int counter;
    private int keyId;

    public String getUsrName() {
        return usrName;
    }

    public void setUsrName(String usrName) {
        this.usrName = usrName;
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

    public int getSecureFlag() {
        return secureFlag;
    }

    public void setSecureFlag(int secureFlag) {
        this.secureFlag = secureFlag;
    }

    public String getSeed() {
        return seed;
    }

    public void setSeed(String seed) {
        this.seed = seed;
    }

    public int getCounter() {
        return counter;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    /**
     * Each setter simply overwrites its field, so the copy into the current table sees whatever
     * value was set last.
     */
    public int getKeyId() {
        return keyId;
    }

    public void setKeyId(int keyId) {
        this.keyId = keyId;
    }
}
