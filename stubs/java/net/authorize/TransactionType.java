/*
 * Stand-in for net.authorize.TransactionType (Authorize.Net Android SDK, not served here): the
 * payment (AIM) transaction kinds.
 */
package net.authorize;

public enum TransactionType {
    AUTH_CAPTURE, AUTH_ONLY, VOID,
}
