/*
 * Callback contract delivering one string argument to noItemLeft on its implementer.
 */
package com.vallelia.authshield.interfaces;

public interface showNoItemCallback {
    void noItemLeft(String str);
}
