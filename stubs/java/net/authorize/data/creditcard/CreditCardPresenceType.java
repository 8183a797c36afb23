/*
 * Stand-in for net.authorize.data.creditcard.CreditCardPresenceType (Authorize.Net Android SDK, not
 * served here): whether the card was keyed in or swiped (and how the swipe is encrypted).
 */
package net.authorize.data.creditcard;

public enum CreditCardPresenceType {
    CARD_NOT_PRESENT_UNENCRYPTED, CARD_NOT_PRESENT_ENCRYPTED, CARD_PRESENT_UNENCRYPTED, CARD_PRESENT_ENCRYPTED,
}
