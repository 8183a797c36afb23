/*
 * Stand-in for net.authorize.data.cim.CustomerProfile (Authorize.Net Android SDK, not served here):
 * a stored customer, named by the gateway's customerProfileId and the merchant's
 * merchantCustomerId.
 */
package net.authorize.data.cim;

public class CustomerProfile {

    private String _customerProfileId;
    private String _merchantCustomerId;
    private String _description;

    private CustomerProfile() {
    }

    public static CustomerProfile createCustomerProfile() {
        return new CustomerProfile();
    }

    public String getCustomerProfileId() {
        return _customerProfileId;
    }

    public void setCustomerProfileId(String customerProfileId) {
        _customerProfileId = customerProfileId;
    }

    public String getMerchantCustomerId() {
        return _merchantCustomerId;
    }

    public void setMerchantCustomerId(String merchantCustomerId) {
        _merchantCustomerId = merchantCustomerId;
    }

    public String getDescription() {
        return _description;
    }

    public void setDescription(String description) {
        _description = description;
    }
}
