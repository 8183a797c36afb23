/*
 * Stand-in for net.authorize.cim.ValidationModeType (Authorize.Net Android SDK, not served here):
 * whether a new payment profile's card is checked first.
 */
package net.authorize.cim;

public enum ValidationModeType {
    NONE, TEST_MODE, LIVE_MODE,
}
