/*
 * Stand-in for net.authorize.data.Address (Authorize.Net Android SDK, not served here): the billing
 * address of a payment profile.
 */
package net.authorize.data;

public class Address {

    private String _firstName;
    private String _lastName;
    private String _company;
    private String _address;
    private String _zipPostalCode;

    private Address() {
    }

    public static Address createAddress() {
        return new Address();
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

    public String getAddress() {
        return _address;
    }

    public void setAddress(String address) {
        _address = address;
    }

    public String getZipPostalCode() {
        return _zipPostalCode;
    }

    public void setZipPostalCode(String zipPostalCode) {
        _zipPostalCode = zipPostalCode;
    }
}
