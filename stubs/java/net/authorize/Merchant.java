/*
 * Stand-in for net.authorize.Merchant (Authorize.Net Android SDK, not served here; the served
 * anet-java-sdk lacks swiper data, card-present device types, TransactionKeyAuthentication and
 * xml.MessageType, so every net.authorize class the payment code uses is stood in for here, and
 * anet-java-sdk must not be on the class path with them): makes transactions and posts them to a
 * stand-in gateway that answers in-process (no network), the same for both environments. Payments:
 * a keyed card number that fails the Luhn check is declined, any other card is approved with a new
 * transaction id; swiped (encrypted) data cannot be checked here and is approved. A void needs an
 * approved transaction id that is not voided yet. Customer profiles (CIM) are kept in memory for
 * the life of the process: creating one for a merchant customer id that already has one gives
 * E00039, an unknown profile or transaction id gives E00040, and profiles read back show card
 * numbers as "XXXX1234". The duplicate-transaction window is kept but not enforced.
 */
package net.authorize;

import net.authorize.aim.cardpresent.DeviceType;
import net.authorize.auth.TransactionKeyAuthentication;
import net.authorize.cim.ValidationModeType;
import net.authorize.data.Address;
import net.authorize.data.Customer;
import net.authorize.data.Payment;
import net.authorize.data.cim.CustomerProfile;
import net.authorize.data.cim.PaymentProfile;
import net.authorize.data.creditcard.CreditCard;
import net.authorize.data.swiperdata.SwiperData;
import net.authorize.data.swiperdata.SwiperEncodingType;
import net.authorize.util.HttpClient;
import net.authorize.xml.MessageType;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class Merchant {

    // the stand-in gateway's records, shared by all merchants of the process
    private static final Object GATEWAY_LOCK = new Object();
    private static final AtomicLong NEXT_ID = new AtomicLong(System.currentTimeMillis() / 100);
    private static final Map<String, ApprovedTransaction> TRANSACTIONS = new HashMap<String, ApprovedTransaction>();
    private static final Map<String, StoredProfile> PROFILES = new LinkedHashMap<String, StoredProfile>();

    private Environment _environment;
    /**
     * Kept but never read, so any login id and transaction key are accepted here, whereas the real
     * Authorize.Net gateway refuses a request whose credentials do not match (E00007).
     */
    private final TransactionKeyAuthentication _authentication;
    private DeviceType _deviceType;
    private int _duplicateTxnWindowSeconds;

    private Merchant(Environment environment, TransactionKeyAuthentication authentication) {
        _environment = environment;
        _authentication = authentication;
    }

    public static Merchant createMerchant(Environment environment, TransactionKeyAuthentication authentication) {
        return new Merchant(environment, authentication);
    }

    public Environment getEnvironment() {
        return _environment;
    }

    public void setEnvironment(Environment environment) {
        _environment = environment;
    }

    public void setDeviceType(DeviceType deviceType) {
        _deviceType = deviceType;
    }

    public void setDuplicateTxnWindowSeconds(int seconds) {
        _duplicateTxnWindowSeconds = seconds;
    }

    public net.authorize.aim.Transaction createAIMTransaction(TransactionType transactionType, BigDecimal amount) {
        return new net.authorize.aim.Transaction(transactionType, amount);
    }

    public net.authorize.cim.Transaction createCIMTransaction(net.authorize.cim.TransactionType transactionType) {
        return new net.authorize.cim.Transaction(transactionType);
    }

    // region Payments (AIM).

    public net.authorize.aim.Result postTransaction(net.authorize.aim.Transaction transaction) {
        HttpClient.NetworkError = false;
        synchronized (GATEWAY_LOCK) {
            // AUTH_ONLY goes through charge exactly as AUTH_CAPTURE does, so nothing here tells an
            // authorization from a capture, unlike the real gateway, where an AUTH_ONLY
            // transaction is only authorized and must still be captured.
            if (transaction.getTransactionType() == TransactionType.VOID) {
                return voidTransaction(transaction.getRefTransId());
            }
            return charge(transaction);
        }
    }

    private net.authorize.aim.Result voidTransaction(String refTransId) {
        if (refTransId == null) {
            return new net.authorize.aim.Result(ResponseCode.ERROR, ResponseReasonCode.RRC_3_33, MessageType.E00027, null, null);
        }
        ApprovedTransaction approved = TRANSACTIONS.get(refTransId);
        if (approved == null) {
            return new net.authorize.aim.Result(ResponseCode.ERROR, ResponseReasonCode.RRC_3_16, MessageType.E00027, null, null);
        }
        if (approved.voided) {
            return new net.authorize.aim.Result(ResponseCode.ERROR, ResponseReasonCode.RRC_3_310, MessageType.E00027, refTransId, approved.accountNumber);
        }
        approved.voided = true;
        return new net.authorize.aim.Result(ResponseCode.APPROVED, null, MessageType.I00001, refTransId, approved.accountNumber);
    }

    /**
     * Neither the amount nor the card's expiration date is looked at, so a zero amount or an
     * expired card is approved here, while the real gateway refuses both.
     */
    private net.authorize.aim.Result charge(net.authorize.aim.Transaction transaction) {
        CreditCard card = transaction.getCreditCard();
        if (transaction.getCustomerProfileId() != null) {
            StoredProfile profile = PROFILES.get(transaction.getCustomerProfileId());
            PaymentProfile paymentProfile = profile != null ? profile.find(transaction.getPaymentProfileId()) : null;
            if (paymentProfile == null) {
                return new net.authorize.aim.Result(ResponseCode.ERROR, null, MessageType.E00040, null, null);
            }
            card = paymentProfile.getPaymentList().get(0).getCreditCard();
        }
        String transId = String.valueOf(NEXT_ID.incrementAndGet());
        String accountNumber;
        if (card != null && card.getSwiperData() != null) {
            accountNumber = mask(lastFourOfSwipe(card.getSwiperData()));
        } else {
            String number = card != null ? digits(card.getCreditCardNumber()) : "";
            accountNumber = mask(number);
            // A keyed number that fails the Luhn check comes back DECLINED with RRC_2_2 here,
            // whereas the real gateway answers an invalid card number with an error result whose
            // reason is that the credit card number is invalid.
            if (!passesLuhn(number)) {
                return new net.authorize.aim.Result(ResponseCode.DECLINED, ResponseReasonCode.RRC_2_2, MessageType.E00027, transId, accountNumber);
            }
        }
        TRANSACTIONS.put(transId, new ApprovedTransaction(card, transaction.getCustomer(), accountNumber));
        return new net.authorize.aim.Result(ResponseCode.APPROVED, null, MessageType.I00001, transId, accountNumber);
    }

    // endregion

    // region Customer profiles (CIM).

    public net.authorize.cim.Result postTransaction(net.authorize.cim.Transaction transaction) {
        HttpClient.NetworkError = false;
        synchronized (GATEWAY_LOCK) {
            switch (transaction.getTransactionType()) {
                case CREATE_CUSTOMER_PROFILE:
                    return createCustomerProfile(transaction);
                case CREATE_CUSTOMER_PAYMENT_PROFILE:
                    return createCustomerPaymentProfile(transaction);
                case CREATE_CUSTOMER_PROFILE_FROM_TRANSACTION:
                    return createCustomerProfileFromTransaction(transaction.getTransactionId());
                default:
                    return getCustomerProfile(transaction.getCustomerProfileId());
            }
        }
    }

    private net.authorize.cim.Result createCustomerProfile(net.authorize.cim.Transaction transaction) {
        CustomerProfile requested = transaction.getCustomerProfile();
        // A null merchant customer id is accepted here and never counts as a duplicate, while the
        // real gateway refuses a profile that has no merchant customer id, description or email
        // (E00041).
        String merchantCustomerId = requested != null ? requested.getMerchantCustomerId() : null;
        if (hasProfileFor(merchantCustomerId)) {
            return new net.authorize.cim.Result(MessageType.E00039);
        }
        if (!cardsPassValidation(transaction)) {
            return new net.authorize.cim.Result(MessageType.E00027);
        }
        StoredProfile profile = new StoredProfile(String.valueOf(NEXT_ID.incrementAndGet()), merchantCustomerId);
        PROFILES.put(profile.id, profile);
        net.authorize.cim.Result result = new net.authorize.cim.Result(MessageType.I00001);
        result.getCustomerProfileIdList().add(profile.id);
        for (PaymentProfile paymentProfile : transaction.getPaymentProfileList()) {
            result.getCustomerPaymentProfileIdList().add(profile.add(paymentProfile));
        }
        return result;
    }

    private net.authorize.cim.Result createCustomerPaymentProfile(net.authorize.cim.Transaction transaction) {
        StoredProfile profile = PROFILES.get(transaction.getCustomerProfileId());
        if (profile == null) {
            return new net.authorize.cim.Result(MessageType.E00040);
        }
        if (!cardsPassValidation(transaction)) {
            return new net.authorize.cim.Result(MessageType.E00027);
        }
        net.authorize.cim.Result result = new net.authorize.cim.Result(MessageType.I00001);
        result.getCustomerProfileIdList().add(profile.id);
        for (PaymentProfile paymentProfile : transaction.getPaymentProfileList()) {
            result.getCustomerPaymentProfileIdList().add(profile.add(paymentProfile));
        }
        return result;
    }

    /**
     * One customer profile with one payment profile, made from the card and customer of an
     * approved transaction.
     */
    private net.authorize.cim.Result createCustomerProfileFromTransaction(String transId) {
        ApprovedTransaction approved = transId != null ? TRANSACTIONS.get(transId) : null;
        if (approved == null) {
            return new net.authorize.cim.Result(MessageType.E00040);
        }
        String merchantCustomerId = approved.customer != null ? approved.customer.getCustomerId() : null;
        if (hasProfileFor(merchantCustomerId)) {
            return new net.authorize.cim.Result(MessageType.E00039);
        }
        PaymentProfile paymentProfile = PaymentProfile.createPaymentProfile();
        Address billTo = Address.createAddress();
        if (approved.customer != null) {
            paymentProfile.setCustomerType(approved.customer.getCustomerType());
            billTo.setFirstName(approved.customer.getFirstName());
            billTo.setLastName(approved.customer.getLastName());
            billTo.setCompany(approved.customer.getCompany());
            billTo.setZipPostalCode(approved.customer.getZipPostalCode());
        }
        paymentProfile.setBillTo(billTo);
        paymentProfile.addPayment(Payment.createPayment(approved.card));

        StoredProfile profile = new StoredProfile(String.valueOf(NEXT_ID.incrementAndGet()), merchantCustomerId);
        PROFILES.put(profile.id, profile);
        net.authorize.cim.Result result = new net.authorize.cim.Result(MessageType.I00001);
        result.getCustomerProfileIdList().add(profile.id);
        result.getCustomerPaymentProfileIdList().add(profile.add(paymentProfile));
        return result;
    }

    private net.authorize.cim.Result getCustomerProfile(String customerProfileId) {
        StoredProfile profile = customerProfileId != null ? PROFILES.get(customerProfileId) : null;
        if (profile == null) {
            return new net.authorize.cim.Result(MessageType.E00040);
        }
        net.authorize.cim.Result result = new net.authorize.cim.Result(MessageType.I00001);
        result.getCustomerProfileIdList().add(profile.id);
        for (PaymentProfile stored : profile.paymentProfiles) {
            result.getCustomerPaymentProfileIdList().add(stored.getCustomerPaymentProfileId());
            result.getCustomerPaymentProfileList().add(maskedCopy(stored));
        }
        return result;
    }

    private static boolean hasProfileFor(String merchantCustomerId) {
        if (merchantCustomerId == null) {
            return false;
        }
        for (StoredProfile profile : PROFILES.values()) {
            if (merchantCustomerId.equals(profile.merchantCustomerId)) {
                return true;
            }
        }
        return false;
    }

    // with validation on, every keyed card of the new payment profiles must pass the Luhn check
    private static boolean cardsPassValidation(net.authorize.cim.Transaction transaction) {
        // TEST_MODE and LIVE_MODE are handled alike here with only a Luhn check, whereas in live
        // mode the real gateway sends a small authorization to the card's issuer to validate the
        // card.
        if (transaction.getValidationMode() == ValidationModeType.NONE) {
            return true;
        }
        for (PaymentProfile paymentProfile : transaction.getPaymentProfileList()) {
            for (Payment payment : paymentProfile.getPaymentList()) {
                CreditCard card = payment.getCreditCard();
                if (card != null && card.getSwiperData() == null && !passesLuhn(digits(card.getCreditCardNumber()))) {
                    return false;
                }
            }
        }
        return true;
    }

    // what the gateway hands back: the card number hidden but its last four digits
    private static PaymentProfile maskedCopy(PaymentProfile stored) {
        PaymentProfile copy = PaymentProfile.createPaymentProfile();
        copy.setCustomerPaymentProfileId(stored.getCustomerPaymentProfileId());
        copy.setCustomerType(stored.getCustomerType());
        copy.setBillTo(stored.getBillTo());
        for (Payment payment : stored.getPaymentList()) {
            CreditCard card = payment.getCreditCard();
            CreditCard masked = CreditCard.createCreditCard();
            masked.setCreditCardNumber(card == null ? mask("")
                    : card.getSwiperData() != null ? mask(lastFourOfSwipe(card.getSwiperData()))
                    : mask(digits(card.getCreditCardNumber())));
            copy.addPayment(Payment.createPayment(masked));
        }
        return copy;
    }

    // endregion

    // region Card numbers.

    static boolean passesLuhn(String number) {
        if (number.isEmpty()) {
            return false;
        }
        int sum = 0;
        boolean doubleIt = false;
        for (int i = number.length() - 1; i >= 0; i--) {
            int digit = number.charAt(i) - '0';
            if (doubleIt) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            doubleIt = !doubleIt;
        }
        return sum % 10 == 0;
    }

    private static String digits(String text) {
        StringBuilder digits = new StringBuilder();
        if (text != null) {
            for (int i = 0; i < text.length(); i++) {
                if (Character.isDigit(text.charAt(i))) {
                    digits.append(text.charAt(i));
                }
            }
        }
        return digits.toString();
    }

    private static String mask(String lastDigits) {
        return "XXXX" + (lastDigits.length() >= 4 ? lastDigits.substring(lastDigits.length() - 4) : "");
    }

    /**
     * The reader sends the masked track 1 ("%B...1234^NAME^...") in clear; its four digits before
     * the first '^' are the card's last four. Empty when they cannot be found.
     */
    private static String lastFourOfSwipe(SwiperData swiperData) {
        String data = swiperData.getEncryptedData();
        if (data == null || swiperData.getEncoding() != SwiperEncodingType.HEX || data.length() % 2 != 0) {
            return "";
        }
        byte[] bytes = new byte[data.length() / 2];
        try {
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(data.substring(2 * i, 2 * i + 2), 16);
            }
        } catch (NumberFormatException e) {
            return "";
        }
        String text = new String(bytes, Charset.forName("ISO-8859-1"));
        int caret = text.indexOf('^');
        if (caret < 4) {
            return "";
        }
        String lastFour = text.substring(caret - 4, caret);
        return digits(lastFour).length() == 4 ? lastFour : "";
    }

    // endregion

    private static final class ApprovedTransaction {
        final CreditCard card;
        final Customer customer;
        final String accountNumber;
        boolean voided;

        ApprovedTransaction(CreditCard card, Customer customer, String accountNumber) {
            this.card = card;
            this.customer = customer;
            this.accountNumber = accountNumber;
        }
    }

    private static final class StoredProfile {
        final String id;
        final String merchantCustomerId;
        final List<PaymentProfile> paymentProfiles = new ArrayList<PaymentProfile>();

        StoredProfile(String id, String merchantCustomerId) {
            this.id = id;
            this.merchantCustomerId = merchantCustomerId;
        }

        // keeps the payment profile (with its full card) under a new id and returns the id
        String add(PaymentProfile paymentProfile) {
            PaymentProfile stored = PaymentProfile.createPaymentProfile();
            stored.setCustomerPaymentProfileId(String.valueOf(NEXT_ID.incrementAndGet()));
            stored.setCustomerType(paymentProfile.getCustomerType());
            stored.setBillTo(paymentProfile.getBillTo());
            for (Payment payment : paymentProfile.getPaymentList()) {
                stored.addPayment(payment);
            }
            paymentProfiles.add(stored);
            return stored.getCustomerPaymentProfileId();
        }

        PaymentProfile find(String paymentProfileId) {
            for (PaymentProfile paymentProfile : paymentProfiles) {
                if (paymentProfile.getCustomerPaymentProfileId().equals(paymentProfileId)) {
                    return paymentProfile;
                }
            }
            return null;
        }
    }
}
