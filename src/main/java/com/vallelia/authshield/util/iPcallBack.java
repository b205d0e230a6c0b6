package com.vallelia.authshield.util;

/**
 * Receives the status of an IP update: one of the IPlogic constants or the server's own answer.
 */
public interface iPcallBack {

    void myIpCallBack(String status);
}
