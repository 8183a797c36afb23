/*
 * Stand-in for net.authorize.ResponseCode (Authorize.Net Android SDK, not served here): the outcome
 * of a payment transaction.
 */
package net.authorize;

public enum ResponseCode {
    APPROVED, DECLINED, ERROR,
}
