/*
 * Stand-in for net.authorize.data.creditcard.CreditCard (Authorize.Net Android SDK, not served
 * here): a keyed-in card (number, code, expiry) or a swiped one (encrypted swiper data). The setter
 * names setCardPresenseType / setSwipperData are spelled as the payment code calls them.
 */
package net.authorize.data.creditcard;

import net.authorize.data.swiperdata.SwiperData;

import java.util.Date;

public class CreditCard {

    private String _creditCardNumber;
    private String _cardCode;
    private Date _expirationDate;
    private CreditCardPresenceType _cardPresenceType = CreditCardPresenceType.CARD_NOT_PRESENT_UNENCRYPTED;
    private SwiperData _swiperData;

    private CreditCard() {
    }

    public static CreditCard createCreditCard() {
        return new CreditCard();
    }

    public String getCreditCardNumber() {
        return _creditCardNumber;
    }

    public void setCreditCardNumber(String creditCardNumber) {
        _creditCardNumber = creditCardNumber;
    }

    public String getCardCode() {
        return _cardCode;
    }

    public void setCardCode(String cardCode) {
        _cardCode = cardCode;
    }

    public Date getExpirationDate() {
        return _expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        _expirationDate = expirationDate;
    }

    public CreditCardPresenceType getCardPresenceType() {
        return _cardPresenceType;
    }

    public void setCardPresenseType(CreditCardPresenceType cardPresenceType) {
        _cardPresenceType = cardPresenceType;
    }

    public SwiperData getSwiperData() {
        return _swiperData;
    }

    public void setSwipperData(SwiperData swiperData) {
        _swiperData = swiperData;
    }
}
