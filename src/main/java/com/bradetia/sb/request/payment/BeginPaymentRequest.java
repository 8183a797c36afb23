/*
 * Builds a RecordPayment request that begins a payment transaction. The constructor sets the
 * request name and the BeginTransaction flag. Each setter adds one parameter and returns this
 * request, so calls can be chained.
 */
package com.bradetia.sb.request.payment;

import com.bradetia.core.request.CoreRequest;
import com.bradetia.sb.helpers.StringHelper;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

public class BeginPaymentRequest extends CoreRequest {

    public BeginPaymentRequest() {
        super("RecordPayment");
        addParameter("BeginTransaction", "true");
    }

    /**
     * This override only delegates; because it returns CoreRequest, chaining after it loses the
     * payment setters.
     */
    @Override
    public CoreRequest addParameter(String key, String value) {
        return super.addParameter(key, value);
    }

    public BeginPaymentRequest setCustomerId(long customerId) {
        addParameter("CustomerId", String.valueOf(customerId));
        return this;
    }
    public BeginPaymentRequest setJobId(long jobId) {
        addParameter("JobId", String.valueOf(jobId));
        return this;
    }
    public BeginPaymentRequest setPaymentMethod(short paymentMethod) {
        // The short payment method code is sent as its decimal text.
        addParameter("PaymentMethod", String.valueOf(paymentMethod));
        return this;
    }
    public BeginPaymentRequest setAmount(double amount) {
        // The amount text comes from StringHelper.formatReal rather than Double.toString.
        addParameter("Amount", StringHelper.formatReal(amount));
        return this;
    }
    public BeginPaymentRequest setCreditCardExpirationDate(LocalDate expirationDate) {
        // Midnight is taken in UTC and shown as ISO-8601, so the date is the same in every
        // device zone.
        addParameter("CardExpiration", expirationDate.toDateTimeAtStartOfDay(DateTimeZone.UTC).toString());
        return this;
    }
    public BeginPaymentRequest setMaskedCreditCardNumber(String creditCardNumber) {
        // The value is sent exactly as passed.
        addParameter("CardNumber", creditCardNumber);
        return this;
    }

    public BeginPaymentRequest setTransactionReferenceToken(String transactionToken) {
        addParameter("MobileTransactionId", transactionToken);
        return this;
    }
}
