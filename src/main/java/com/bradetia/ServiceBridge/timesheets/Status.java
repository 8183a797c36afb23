/*
 * Time sheet states, matched to the server's integer Status code by declaration order.
 */
package com.bradetia.ServiceBridge.timesheets;

public enum Status {
    NotSubmitted,
    Submitted,
    Rejected,
    Approved
}
