/*
 * Listener contract receiving an untyped data object together with a string tag from the caller.
 */
package com.vallelia.authshield.interfaces;

public interface OnFragmentInteractionListener {
    void onFragmentInteraction(Object data, String tag);
}
