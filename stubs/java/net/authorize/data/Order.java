/*
 * Stand-in for net.authorize.data.Order (Authorize.Net Android SDK, not served here): the order
 * details of a payment transaction.
 */
package net.authorize.data;

public class Order {

    private String _description;

    private Order() {
    }

    public static Order createOrder() {
        return new Order();
    }

    public String getDescription() {
        return _description;
    }

    public void setDescription(String description) {
        _description = description;
    }
}
