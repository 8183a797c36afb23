/*
 * Stand-in for net.authorize.Environment (Authorize.Net Android SDK, not served here): which
 * gateway a Merchant posts to. The stand-in gateway answers in-process for both.
 */
package net.authorize;

public enum Environment {
    SANDBOX, PRODUCTION,
}
