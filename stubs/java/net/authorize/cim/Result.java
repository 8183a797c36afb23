/*
 * Stand-in for net.authorize.cim.Result (Authorize.Net Android SDK, not served here): the gateway's
 * answer to a customer-profile request: the ids it made, or the profiles it read.
 */
package net.authorize.cim;

import net.authorize.data.cim.PaymentProfile;
import net.authorize.xml.MessageType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Result {

    private final MessageType _message;
    private final List<String> _customerProfileIds = new ArrayList<String>();
    private final List<String> _customerPaymentProfileIds = new ArrayList<String>();
    private final List<PaymentProfile> _customerPaymentProfiles = new ArrayList<PaymentProfile>();

    public Result(MessageType message) {
        _message = message;
    }

    public boolean isOk() {
        return _message == MessageType.I00001;
    }

    public List<MessageType> getMessages() {
        return Collections.singletonList(_message);
    }

    public List<String> getCustomerProfileIdList() {
        return _customerProfileIds;
    }

    public List<String> getCustomerPaymentProfileIdList() {
        return _customerPaymentProfileIds;
    }

    public List<PaymentProfile> getCustomerPaymentProfileList() {
        return _customerPaymentProfiles;
    }
}
