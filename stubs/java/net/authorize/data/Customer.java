/*
 * Stand-in for net.authorize.data.Customer (Authorize.Net Android SDK, not served here): the card
 * holder sent with a payment transaction; customerId is the merchant's own id for the customer.
 */
package net.authorize.data;

public class Customer {

    private String _customerId;
    private CustomerType _customerType;
    private String _firstName;
    private String _lastName;
    private String _company;
    private String _zipPostalCode;

    private Customer() {
    }

    public static Customer createCustomer() {
        return new Customer();
    }

    public String getCustomerId() {
        return _customerId;
    }

    public void setCustomerId(String customerId) {
        _customerId = customerId;
    }

    public CustomerType getCustomerType() {
        return _customerType;
    }

    public void setCustomerType(CustomerType customerType) {
        _customerType = customerType;
    }

    public String getFirstName() {
        return _firstName;
    }

    public void setFirstName(String firstName) {
        _firstName = firstName;
    }

    public String getLastName() {
        return _lastName;
    }

    public void setLastName(String lastName) {
        _lastName = lastName;
    }

    public String getCompany() {
        return _company;
    }

    public void setCompany(String company) {
        _company = company;
    }

    public String getZipPostalCode() {
        return _zipPostalCode;
    }

    public void setZipPostalCode(String zipPostalCode) {
        _zipPostalCode = zipPostalCode;
    }
}
