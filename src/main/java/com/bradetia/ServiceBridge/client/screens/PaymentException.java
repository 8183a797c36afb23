/*
 * Exception carrying a payment failure's message with two flags, whether it counts as a network
 * error and whether it is only a warning, plus the fragment involved; getMessage returns the
 * stored text.
 */
package com.bradetia.ServiceBridge.client.screens;

class PaymentException extends Exception {

    final FragmentJobPayment fragment;
    private String _message = "";
    private boolean _isNetwork = false;
    private boolean _isWarning = false;

    public PaymentException(final FragmentJobPayment fragment, final String message, final boolean isNetwork, final boolean isWarning) {
        this.fragment = fragment;
        _message = message;
        _isNetwork = isNetwork;
        _isWarning = isWarning;
    }

    @Override
    public String getMessage() {
        return _message;
    }

    public boolean isNetwork() { return _isNetwork; }

    public boolean isWarning() { return  _isWarning; }
}
