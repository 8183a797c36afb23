/*
 * Stand-in for net.authorize.ResponseReasonCode (Authorize.Net Android SDK, not served here): the
 * reason given with a payment transaction's outcome (the ones the stand-in gateway gives).
 */
package net.authorize;

public enum ResponseReasonCode {
    RRC_2_2("This transaction has been declined."),
    RRC_3_16("The transaction cannot be found."),
    RRC_3_33("A valid referenced transaction ID is required."),
    RRC_3_310("This transaction has already been voided.");

    private final String _reasonText;

    ResponseReasonCode(String reasonText) {
        _reasonText = reasonText;
    }

    public String getReasonText() {
        return _reasonText;
    }
}
