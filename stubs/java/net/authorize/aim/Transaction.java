/*
 * Stand-in for net.authorize.aim.Transaction (Authorize.Net Android SDK, not served here): a
 * payment request made by Merchant.createAIMTransaction: a card, or a stored customer/payment
 * profile, to charge or authorize, or a transaction to void (refTransId).
 */
package net.authorize.aim;

import net.authorize.TransactionType;
import net.authorize.data.Customer;
import net.authorize.data.Order;
import net.authorize.data.creditcard.CreditCard;

import java.math.BigDecimal;

public class Transaction {

    private final TransactionType _transactionType;
    /**
     * The gateway here never reads the amount, so a zero or negative amount is approved like any
     * other, unlike the real gateway, which rejects a transaction without a valid amount.
     */
    private final BigDecimal _amount;
    private CreditCard _creditCard;
    private String _customerProfileId;
    private String _paymentProfileId;
    private Order _order;
    private Customer _customer;
    private String _refTransId;

    public Transaction(TransactionType transactionType, BigDecimal amount) {
        _transactionType = transactionType;
        _amount = amount;
    }

    public TransactionType getTransactionType() {
        return _transactionType;
    }

    public BigDecimal getAmount() {
        return _amount;
    }

    public CreditCard getCreditCard() {
        return _creditCard;
    }

    public void setCreditCard(CreditCard creditCard) {
        _creditCard = creditCard;
    }

    public String getCustomerProfileId() {
        return _customerProfileId;
    }

    public void setCustomerProfileId(String customerProfileId) {
        _customerProfileId = customerProfileId;
    }

    public String getPaymentProfileId() {
        return _paymentProfileId;
    }

    /**
     * Spelled as the payment code calls it.
     */
    public void setPaymentPRofileId(String paymentProfileId) {
        _paymentProfileId = paymentProfileId;
    }

    public Order getOrder() {
        return _order;
    }

    public void setOrder(Order order) {
        _order = order;
    }

    public Customer getCustomer() {
        return _customer;
    }

    public void setCustomer(Customer customer) {
        _customer = customer;
    }

    public String getRefTransId() {
        return _refTransId;
    }

    public void setRefTransId(String refTransId) {
        _refTransId = refTransId;
    }
}
