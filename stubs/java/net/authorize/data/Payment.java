/*
 * Stand-in for net.authorize.data.Payment (Authorize.Net Android SDK, not served here): the means
 * of payment of a payment profile, here a credit card.
 */
package net.authorize.data;

import net.authorize.data.creditcard.CreditCard;

public class Payment {

    private final CreditCard _creditCard;

    private Payment(CreditCard creditCard) {
        _creditCard = creditCard;
    }

    public static Payment createPayment(CreditCard creditCard) {
        return new Payment(creditCard);
    }

    public CreditCard getCreditCard() {
        return _creditCard;
    }
}
