/*
 * Stand-in for net.authorize.data.CustomerType (Authorize.Net Android SDK, not served here):
 * whether a card holder is a person or a business.
 */
package net.authorize.data;

public enum CustomerType {
    INDIVIDUAL, BUSINESS,
}
