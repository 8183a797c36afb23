/*
 * Stand-in for net.authorize.cim.Transaction (Authorize.Net Android SDK, not served here): a
 * customer-profile request made by Merchant.createCIMTransaction.
 */
package net.authorize.cim;

import net.authorize.data.cim.CustomerProfile;
import net.authorize.data.cim.PaymentProfile;

import java.util.ArrayList;
import java.util.List;

public class Transaction {

    private final TransactionType _transactionType;
    private ValidationModeType _validationMode = ValidationModeType.NONE;
    private CustomerProfile _customerProfile;
    private final List<PaymentProfile> _paymentProfiles = new ArrayList<PaymentProfile>();
    private String _customerProfileId;
    private String _transactionId;

    public Transaction(TransactionType transactionType) {
        _transactionType = transactionType;
    }

    public TransactionType getTransactionType() {
        return _transactionType;
    }

    public ValidationModeType getValidationMode() {
        return _validationMode;
    }

    public void setValidationMode(ValidationModeType validationMode) {
        _validationMode = validationMode;
    }

    public CustomerProfile getCustomerProfile() {
        return _customerProfile;
    }

    public void setCustomerProfile(CustomerProfile customerProfile) {
        _customerProfile = customerProfile;
    }

    public List<PaymentProfile> getPaymentProfileList() {
        return _paymentProfiles;
    }

    public void addPaymentProfile(PaymentProfile paymentProfile) {
        _paymentProfiles.add(paymentProfile);
    }

    /**
     * The profile a GET_CUSTOMER_PROFILE reads; otherwise the customer profile's id is used.
     */
    public String getCustomerProfileId() {
        if (_customerProfileId != null) {
            return _customerProfileId;
        }
        return _customerProfile != null ? _customerProfile.getCustomerProfileId() : null;
    }

    public void setCustomerProfileId(String customerProfileId) {
        _customerProfileId = customerProfileId;
    }

    public String getTransactionId() {
        return _transactionId;
    }

    public void setTransactionId(String transactionId) {
        _transactionId = transactionId;
    }
}
