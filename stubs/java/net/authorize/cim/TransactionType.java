/*
 * Stand-in for net.authorize.cim.TransactionType (Authorize.Net Android SDK, not served here): the
 * customer-profile (CIM) transaction kinds the payment code posts.
 */
package net.authorize.cim;

public enum TransactionType {
    CREATE_CUSTOMER_PROFILE, CREATE_CUSTOMER_PAYMENT_PROFILE, CREATE_CUSTOMER_PROFILE_FROM_TRANSACTION, GET_CUSTOMER_PROFILE,
}
