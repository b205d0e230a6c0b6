/*
 * String key constants, each value spelled exactly like its own field name.
 */
package com.vallelia.authshield.interfaces;

public interface ZBarConstants {

    String SCAN_MODES = "SCAN_MODES";

    String ERROR_INFO = "ERROR_INFO";
    String SCAN_RESULT = "SCAN_RESULT";
    String SCAN_RESULT_TYPE = "SCAN_RESULT_TYPE";
}
