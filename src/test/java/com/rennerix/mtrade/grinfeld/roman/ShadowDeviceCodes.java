/*
 * In test classes that list this shadow, DeviceCodes.getDeviceCode always returns PASS, the string
 * TestSupport.openMain saves as the entered answer code, so the two match.
 */
package com.rennerix.mtrade.grinfeld.roman;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Forces the outcome of the activation check inside the test that names this shadow: the
 * expected code becomes a marker that the test itself stores. No activation code is computed.
 */
@Implements(DeviceCodes.class)
public class ShadowDeviceCodes {
    public static final String PASS = "FORCED-BY-THE-TEST";

    @Implementation
    protected static String getDeviceCode() {
        return PASS;
    }
}
