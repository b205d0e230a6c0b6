/*
 * One-method callback that delivers a single message string to its implementer.
 */
package com.vallelia.authshield.interfaces;

public interface OnMessageRecieveCallBack {
    void onMessageRecieve(String strMessage);
}
