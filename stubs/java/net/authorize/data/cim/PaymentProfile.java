/*
 * Stand-in for net.authorize.data.cim.PaymentProfile (Authorize.Net Android SDK, not served here):
 * a stored card of a customer profile with its billing address.
 */
package net.authorize.data.cim;

import net.authorize.data.Address;
import net.authorize.data.CustomerType;
import net.authorize.data.Payment;

import java.util.ArrayList;
import java.util.List;

public class PaymentProfile {

    private String _customerPaymentProfileId;
    private CustomerType _customerType;
    private Address _billTo;
    private final List<Payment> _payments = new ArrayList<Payment>();

    private PaymentProfile() {
    }

    public static PaymentProfile createPaymentProfile() {
        return new PaymentProfile();
    }

    public String getCustomerPaymentProfileId() {
        return _customerPaymentProfileId;
    }

    public void setCustomerPaymentProfileId(String customerPaymentProfileId) {
        _customerPaymentProfileId = customerPaymentProfileId;
    }

    public CustomerType getCustomerType() {
        return _customerType;
    }

    public void setCustomerType(CustomerType customerType) {
        _customerType = customerType;
    }

    public Address getBillTo() {
        return _billTo;
    }

    public void setBillTo(Address billTo) {
        _billTo = billTo;
    }

    public void addPayment(Payment payment) {
        _payments.add(payment);
    }

    public List<Payment> getPaymentList() {
        return _payments;
    }
}
