/*
 * One-method callback that hands a response string to whichever class implements it.
 */
package com.vallelia.authshield.interfaces;

public interface GetResponsecallback {
    public void getResponse(String response);
}
