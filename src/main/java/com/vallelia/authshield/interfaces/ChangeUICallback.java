/*
 * Single no-argument callback contract; the implementer alone decides what changeUI does when
 * called.
 */
package com.vallelia.authshield.interfaces;

public interface ChangeUICallback {
    public void changeUI();
}
