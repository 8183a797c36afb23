package com.bradetia.ServiceBridge.client.screens;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.widget.EditText;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.iview.IJobPaymentView;
import com.bradetia.IServiceBridge.presenter.JobPaymentPresenter;
import com.bradetia.ServiceBridge.client.service.AndroidWebService;
import com.bradetia.SysLog;
import com.bradetia.core.service.NetworkRequestService;
import com.bradetia.core.service.ServiceLocator;
import com.bradetia.sb.helpers.StringHelper;
import com.bradetia.sb.request.payment.BeginPaymentRequest;
import com.bradetia.sb.ui.dialog.EditTextDialog;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

import org.joda.time.LocalDate;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * This fragment takes a job payment by manual card entry, swiper data or a stored payment profile,
 * and records the outcome.
 */
public class FragmentJobPayment extends BaseFragment implements IJobPaymentView, IAView {
    GlobalController GC;
    EditText etCCV;
    EditText etCcNumber;
    EditText etName;
    JobPaymentPresenter presenter;

    /**
     * These are read only on the profile path. The id must be non-empty, which is checked before
     * the payment runs.
     */
    private String _selectedPaymentProfileId = null;
    private String _selectedProfileCardNumber = null;

    private ProgressDialog _paymentProgress = null;

    /**
     * Builds an Element Express CreditCardSale request and sends it after the payment has been
     * registered; when the sale fails on the network or with code 1001/1002 a CreditCardReversal is sent.
     */
    private void makeElementPSPayment(final boolean usePaymentProfile, final boolean useSwiperData, final String holder, final Calendar expirationDate, final String track1, final String track2, final String ksnSerial, final String cardNumber) {
        SysLog.print("FragmentJobPayment::makeElementPSPayment");
        // The payment is wrapped so it can run after the optional receipt-email dialog, which
        // supplies the email.
        final FragmentJobPayment.PaymentRunnable paymentRunnable = new FragmentJobPayment.PaymentRunnable() {
            // The anonymous AsyncTask keeps a reference to this fragment until onPostExecute
            // finishes.
            @SuppressLint("StaticFieldLeak")
            @Override
            void run(String receiptEmail) {
                try {
                    SysLog.print("FragmentJobPayment::makeElementPSPayment::paymentRunnable_run::useSwiperData|" + useSwiperData);
                    SysLog.print("FragmentJobPayment::makeElementPSPayment::paymentRunnable_run::usePaymentProfile|" + usePaymentProfile);

                    final com.bradetia.IServiceBridge.data.entity.Payment paymentInfo = new com.bradetia.IServiceBridge.data.entity.Payment(false);
                    paymentInfo.setJobID(presenter.job.getJobID());
                    paymentInfo.setType(3);
                    paymentInfo.setAmount(getAmount());
                    paymentInfo.setDate(Calendar.getInstance());
                    paymentInfo.zip = getZIP();

                    // Manual entry stores a masked number locally, while the full number goes only
                    // into the XML CardNumber below.
                    if (!useSwiperData && !usePaymentProfile) {
                        paymentInfo.holderName = getNameOnCard();
                        paymentInfo.setCardExpiration(getCardExpiration());
                        paymentInfo.setCcNumber(StringHelper.maskCreditCardNumber(getCcNumber()));
                    }

                    if (useSwiperData) {
                        paymentInfo.holderName = holder;
                        paymentInfo.setCardExpiration(expirationDate);
                        paymentInfo.setCcNumber(cardNumber);
                    }

                    // This block comes last, so a profile payment's type 8 and stored card number
                    // override the defaults set above.
                    if (usePaymentProfile) {
                        paymentInfo.setType(8);
                        paymentInfo.setCcNumber(_selectedProfileCardNumber);
                    }

                    final DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                    final Document document = builder.newDocument();
                    // Only the root carries the namespace. Child elements are created without one.
                    Element el = document.createElementNS("https://transaction.elementexpress.com", "CreditCardSale");
                    // The credentials and application elements are built once and are also
                    // imported into the reversal request.
                    final Element credentialsElement = getElementPSCredentialsElement(document);
                    final Element applicationElement = getElementPSApplicationElement(document);

                    final Element terminalIdElement = document.createElement("TerminalID");
                    terminalIdElement.setTextContent(GC.getCCTerminalID());

                    final Element cardholderPresentElement = document.createElement("CardholderPresentCode");
                    cardholderPresentElement.setTextContent("2");

                    final Element cardInputElement = document.createElement("CardInputCode");
                    // CardInputCode depends on the mode: profile, swiper, or manual entry on a
                    // device with or without swiper support.
                    cardInputElement.setTextContent(usePaymentProfile ? "0" : (useSwiperData ? "2" : (GC.isCreditCardSwiperSupported() ? "5" : "4")));

                    final Element terminalCapabilityElement = document.createElement("TerminalCapabilityCode");
                    terminalCapabilityElement.setTextContent(GC.isCreditCardSwiperSupported() ? "3" : "5");

                    final Element terminalEnvironmentElement = document.createElement("TerminalEnvironmentCode");
                    terminalEnvironmentElement.setTextContent("2");

                    final Element cardPresentElement = document.createElement("CardPresentCode");
                    cardPresentElement.setTextContent(usePaymentProfile ? "1" : "2");

                    final Element motoEciElement = document.createElement("MotoECICode");
                    motoEciElement.setTextContent("1");

                    final Element cvvPresenceElement = document.createElement("CVVPresenceCode");
                    // CVVPresenceCode and the optional CVV element both depend on
                    // getCCV().isEmpty(). Keep the two tests in sync so the code matches what is
                    // sent.
                    cvvPresenceElement.setTextContent(usePaymentProfile || useSwiperData ? "0" : (getCCV().isEmpty() ? "1" : "2"));

                    final Element terminalElement = document.createElement("Terminal");
                    terminalElement.appendChild(terminalIdElement);
                    terminalElement.appendChild(cardholderPresentElement);
                    terminalElement.appendChild(cardInputElement);
                    terminalElement.appendChild(terminalCapabilityElement);
                    terminalElement.appendChild(terminalEnvironmentElement);

                    terminalElement.appendChild(cardPresentElement);
                    terminalElement.appendChild(motoEciElement);
                    terminalElement.appendChild(cvvPresenceElement);

                    final Element transactionAmountElement = document.createElement("TransactionAmount");
                    // The reversal imports this same element, so a reversal always carries the
                    // sale's amount.
                    transactionAmountElement.setTextContent(StringHelper.formatReal(getAmount()));

                    final Element marketCodeElement = document.createElement("MarketCode");
                    marketCodeElement.setTextContent("7");

                    final Element partialApprovedElement = document.createElement("PartialApprovedFlag");
                    partialApprovedElement.setTextContent("1"); //1 - partial approval allowed

                    // One millisecond timestamp is used as ReferenceNumber, TicketNumber and the
                    // BeginPaymentRequest token. This ties the backend record to this exact sale.
                    final String transactionReferenceToken = String.valueOf(System.currentTimeMillis());
                    final Element referenceNumberElement = document.createElement("ReferenceNumber");
                    referenceNumberElement.setTextContent(transactionReferenceToken);

                    final Element ticketNumberElement = document.createElement("TicketNumber");
                    ticketNumberElement.setTextContent(transactionReferenceToken);

                    final Element transactionElement = document.createElement("Transaction");
                    transactionElement.appendChild(transactionAmountElement);
                    transactionElement.appendChild(marketCodeElement);
                    transactionElement.appendChild(partialApprovedElement);
                    transactionElement.appendChild(referenceNumberElement);
                    transactionElement.appendChild(ticketNumberElement);

                    el.appendChild(credentialsElement);
                    el.appendChild(applicationElement);
                    el.appendChild(terminalElement);
                    el.appendChild(transactionElement);

                    // Only one of these is built, depending on usePaymentProfile. Both are kept
                    // past the XML build so the reversal can import whichever one was sent.
                    Element cardElement = null;
                    Element paymentAccountElement = null;

                    if (!usePaymentProfile) {
                        cardElement = document.createElement("Card");

                        if (!useSwiperData) {
                            final Element cardNumberElement = document.createElement("CardNumber");
                            cardNumberElement.setTextContent(etCcNumber.getText().toString());

                            final Calendar cardExpiration = getCardExpiration();
                            final Element cardMonthElement = document.createElement("ExpirationMonth");
                            // Calendar.MONTH is zero-based, and single digits are padded. For
                            // example, MONTH 2 gives "3", which becomes "03".
                            final String cardMonth = String.valueOf(cardExpiration.get(Calendar.MONTH) + 1);
                            cardMonthElement.setTextContent(cardMonth.length() < 2 ? "0" + cardMonth : cardMonth);

                            final Element cardYearElement = document.createElement("ExpirationYear");
                            // This keeps the last two digits of a four-digit year. For example,
                            // 2031 becomes "31".
                            cardYearElement.setTextContent(String.valueOf(cardExpiration.get(Calendar.YEAR)).substring(2));

                            cardElement.appendChild(cardNumberElement);
                            cardElement.appendChild(cardMonthElement);
                            cardElement.appendChild(cardYearElement);

                            if (!getCCV().isEmpty()) {
                                final Element cardCvvElement = document.createElement("CVV");
                                cardCvvElement.setTextContent(etCCV.getText().toString());
                                cardElement.appendChild(cardCvvElement);
                            }
                        } else {
                            // Track 2 is preferred over track 1. If both are null, Card holds only
                            // the format and key serial number.
                            if (track2 != null) {
                                final Element cardTrack2Element = document.createElement("EncryptedTrack2Data");
                                cardTrack2Element.setTextContent(track2);
                                cardElement.appendChild(cardTrack2Element);
                            } else if (track1 != null) {
                                final Element cardTrack1Element = document.createElement("EncryptedTrack1Data");
                                cardTrack1Element.setTextContent(track1);
                                cardElement.appendChild(cardTrack1Element);
                            }

                            final Element cardEncryptionElement = document.createElement("EncryptedFormat");
                            cardEncryptionElement.setTextContent("4");
                            cardElement.appendChild(cardEncryptionElement);

                            final Element ksnElement = document.createElement("CardDataKeySerialNumber");
                            ksnElement.setTextContent(ksnSerial);
                            cardElement.appendChild(ksnElement);
                        }

                        el.appendChild(cardElement);

                        // For swiper payments the name comes from the card data and no ZIP is
                        // sent. The Address element is added only when the name or ZIP is
                        // non-empty.
                        final String tmpName = useSwiperData ? holder : etName.getText().toString();
                        final String tmpZIP = useSwiperData ? "" : getZIP();

                        if (StringHelper.isNotEmpty(tmpName) || StringHelper.isNotEmpty(tmpZIP)) {
                            Element addressElement = document.createElement("Address");
                            if (StringHelper.isNotEmpty(tmpName)) {
                                Element billingNameElement = document.createElement("BillingName");
                                billingNameElement.setTextContent(tmpName);
                                addressElement.appendChild(billingNameElement);
                            }
                            if (StringHelper.isNotEmpty(tmpZIP)) {
                                Element billingZipElement = document.createElement("BillingZipcode");
                                billingZipElement.setTextContent(tmpZIP);
                                addressElement.appendChild(billingZipElement);
                            }

                            el.appendChild(addressElement);
                        }
                    } else {
                        paymentAccountElement = document.createElement("PaymentAccount");
                        final Element paymentAccountId = document.createElement("PaymentAccountID");
                        paymentAccountId.setTextContent(_selectedPaymentProfileId);
                        paymentAccountElement.appendChild(paymentAccountId);
                        el.appendChild(paymentAccountElement);
                    }

                    document.appendChild(el);
                    final DOMSource domSource = new DOMSource(document);
                    final StringWriter writer = new StringWriter();
                    final StreamResult result = new StreamResult(writer);
                    final TransformerFactory tf = TransformerFactory.newInstance();
                    final Transformer transformer = tf.newTransformer();
                    transformer.transform(domSource, result);
                    // The XML is serialized once. The request body writes the same string each
                    // time it is sent.
                    final String xmlData = writer.toString();

                    final Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.url(getElementPSURL(0));
                    SysLog.print("FragmentJobPayment::makeElementPSPayment::paymentRunnable_run::requestBuilder.post()");
                    requestBuilder.post(new RequestBody() {
                        @Override
                        public MediaType contentType() {
                            return MediaType.parse("text/xml");
                        }

                        @Override
                        public void writeTo(BufferedSink sink) throws IOException {
                            sink.writeUtf8(xmlData);
                        }
                    });

                    // The progress dialog is shown on the calling thread before the task starts
                    // and is dismissed in onPostExecute. It cannot be cancelled, so it stays up
                    // until the outcome dialog replaces it.
                    _paymentProgress = new ProgressDialog(getActivity());
                    _paymentProgress.setMessage("Processing payment...");
                    _paymentProgress.setCancelable(false);
                    _paymentProgress.show();

                    // Final copies so the AsyncTask can capture the element chosen above for the
                    // reversal.
                    final Element transactionCardElement = cardElement;
                    final Element transactionPaymentAccountElement = paymentAccountElement;

                    //noinspection unchecked
                    new AsyncTask<Object, Object, Object>() {
                        // These fields are written in doInBackground and read in onPostExecute.
                        // AsyncTask runs them in that order, and THREAD_POOL_EXECUTOR lets this
                        // task run alongside others instead of queuing behind them. _responseCode
                        // starts as "" so the check for 101 works when nothing was parsed.
                        private boolean _success = false, _partialApproved = false;
                        private long _paymentId;
                        private String _transactionId;
                        private String _approvedAmmount = null, _errorMessage = "";
                        private String _responseCode = "";

                        @Override
                        protected Object doInBackground(Object... objects) {
                            SysLog.print("FragmentJobPayment::makeElementPSPayment::paymentRunnable_run::doInBackground");
                            try {
                                // start payment process
                                final BeginPaymentRequest beginPaymentRequest = new BeginPaymentRequest()
                                        .setPaymentMethod((short) (paymentInfo.getType() == 8 ? 100 : 3))
                                        .setCustomerId(presenter.job.getCustomerID())
                                        .setJobId(presenter.job.getJobID())
                                        .setAmount(getAmount())
                                        .setTransactionReferenceToken(transactionReferenceToken);
                                // The expiration is sent only when paymentInfo has one, and this
                                // code sets none on the profile path. Joda clamps the day when the
                                // month changes, and withDayOfMonth(1) then fixes it to the first.
                                // For example, a Calendar MONTH of 11 gives month 12, day 1.
                                if(paymentInfo.getCardExpiration() != null)
                                    beginPaymentRequest.setCreditCardExpirationDate(
                                    LocalDate.now()
                                        .withYear(paymentInfo.getCardExpiration().get(Calendar.YEAR))
                                        .withMonthOfYear(paymentInfo.getCardExpiration().get(Calendar.MONTH) + 1)
                                        .withDayOfMonth(1));

                                // The masked number is sent for manual entry only when non-empty.
                                // For profile and swiper payments it is sent as held in
                                // paymentInfo.
                                if (StringHelper.isNotEmpty(paymentInfo.getCcNumber()) && !usePaymentProfile && !useSwiperData) {
                                    beginPaymentRequest.setMaskedCreditCardNumber(paymentInfo.getCcNumber());
                                }
                                if (usePaymentProfile) {
                                    beginPaymentRequest.setMaskedCreditCardNumber(paymentInfo.getCcNumber());
                                }
                                if (useSwiperData) {
                                    beginPaymentRequest.setMaskedCreditCardNumber(paymentInfo.getCcNumber());
                                }
                                SysLog.print("FragmentJobPayment::makeElementPSPayment::paymentRunnable_run::doInBackground::make(beginPaymentRequest");
                                // The backend payment is begun before the sale is sent. The sale
                                // request is made only inside onSuccess, which also supplies the
                                // paymentId used to finish it. On onFailure no sale is sent and
                                // only the error message is set.
                                ServiceLocator.get().getNetworkRequestService().make(beginPaymentRequest, false, new NetworkRequestService.NetworkRequestListener() {
                                    @Override
                                    public void onSuccess(NetworkRequestService.BeginPaymentResponse type) {
                                        SysLog.print("FragmentJobPayment::makeElementPSPayment::paymentRunnable_run::doInBackground::make(beginPaymentRequest::onSuccess");
                                        _paymentId = type.paymentId;
                                        boolean networkSuccess = true;
                                        String response = "";

                                        try {
                                            SysLog.print("FragmentJobPayment::makeElementPSPayment::paymentRunnable_run::doInBackground::make(beginPaymentRequest::onSuccess::requestBuilder.build()).execute()");
                                            // try-with-resources closes the response. Any
                                            // exception here, including one from reading the body,
                                            // makes networkSuccess false, which triggers the
                                            // reversal below.
                                            try (Response httpResponse = AndroidWebService.HttpClient.newCall(requestBuilder.build()).execute()) {
                                                response = httpResponse.body().string();
                                            } catch (Exception e) {
                                                networkSuccess = false;
                                                SysLog.print("FragmentJobPayment::makeElementPSPayment::paymentRunnable_run::doInBackground::make(beginPaymentRequest::onSuccess::requestBuilder.build()).execute()::exception|\n" + e.getMessage());
                                                _errorMessage = "A network error has occurred";
                                            }
                                            SysLog.print("FragmentJobPayment::makeElementPSPayment::paymentRunnable_run::doInBackground::make(beginPaymentRequest::onSuccess::networkSuccess|" + networkSuccess);

                                            if (networkSuccess) {
                                                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                                                XmlPullParser parser = factory.newPullParser();
                                                parser.setInput(new StringReader(response));
                                                int event = parser.getEventType();

                                                // For each tag of interest the parser advances one
                                                // event and reads that text. This assumes each value
                                                // is plain text directly inside its tag.
                                                while (event != XmlPullParser.END_DOCUMENT) {
                                                    if (event == XmlPullParser.START_TAG && parser.getName().equals("ExpressResponseCode")) {
                                                        event = parser.next();
                                                        _responseCode = parser.getText();
                                                        // Codes 0 and 5 both count as success, and only 5
                                                        // marks the payment as partial.
                                                        if (_responseCode.equals("0")) //Transaction was approved by the processor
                                                            _success = true;
                                                        if (_responseCode.equals("5")) //Transaction was approved by the processor but a partial amount was approved
                                                        {
                                                            _success = true;
                                                            _partialApproved = true;
                                                        }
                                                        // Codes 1001 and 1002 are handled like a network
                                                        // failure, so a reversal follows. The break stops
                                                        // parsing, so any TransactionID, CardNumberMasked or
                                                        // ApprovedAmount after this tag is never read.
                                                        if (_responseCode.equals("1001") || _responseCode.equals("1002")) {
                                                            networkSuccess = false;
                                                            _errorMessage = "Payment failed";
                                                            break;
                                                        }
                                                    }
                                                    // The processor's message is kept only while the
                                                    // sale is not yet approved, so a success keeps the
                                                    // default message.
                                                    if (!_success && event == XmlPullParser.START_TAG && "ExpressResponseMessage".equals(parser.getName())) {
                                                        parser.next();
                                                        _errorMessage = parser.getText();
                                                    }
                                                    if (event == XmlPullParser.START_TAG && "TransactionID".equals(parser.getName())) {
                                                        parser.next();
                                                        _transactionId = parser.getText();
                                                    }
                                                    if (event == XmlPullParser.START_TAG && "CardNumberMasked".equals(parser.getName())) {
                                                        parser.next();
                                                        String cc = parser.getText();
                                                        // Only the last four characters of the masked number
                                                        // are kept. For example, "************1234" becomes
                                                        // "xxxx1234". The value needs at least four
                                                        // characters.
                                                        paymentInfo.setCcNumber("xxxx" + cc.substring(cc.length() - 4));
                                                    }
                                                    if (event == XmlPullParser.START_TAG && "ApprovedAmount".equals(parser.getName())) {
                                                        parser.next();
                                                        _approvedAmmount = parser.getText();
                                                    }
                                                    event = parser.next();
                                                }
                                            }

                                            SysLog.print("FragmentJobPayment::makeElementPSPayment::paymentRunnable_run::doInBackground::make(beginPaymentRequest::onSuccess::_responseCode|" + _responseCode);
                                            SysLog.print("FragmentJobPayment::makeElementPSPayment::paymentRunnable_run::doInBackground::make(beginPaymentRequest::onSuccess::_errorMessage|" + _errorMessage);

                                            // A reversal is sent when the sale request throws or
                                            // when the sale returns code 1001 or 1002. It reuses
                                            // the sale's application, credentials, amount, market
                                            // code and terminal nodes, plus the same Card or
                                            // PaymentAccount node, so it describes the same card
                                            // and amount. It carries a fresh timestamp as its own
                                            // ReferenceNumber and TicketNumber, distinct from the
                                            // sale's.
                                            if (!networkSuccess) {
                                                DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                                                Document paymentReversalDocument = docBuilder.newDocument();
                                                Element reversalElement = paymentReversalDocument.createElementNS("https://transaction.elementexpress.com", "CreditCardReversal");

                                                // importNode with deep=true copies each node into
                                                // the reversal document and leaves the sale
                                                // document's elements as they were.
                                                reversalElement.appendChild(paymentReversalDocument.importNode(applicationElement, true));
                                                reversalElement.appendChild(paymentReversalDocument.importNode(credentialsElement, true));

                                                final Element transactionReversalElement = paymentReversalDocument.createElement("Transaction");

                                                final Element reversalTypeElement = paymentReversalDocument.createElement("ReversalType");
                                                reversalTypeElement.setTextContent("0");
                                                transactionReversalElement.appendChild(reversalTypeElement);

                                                transactionReversalElement.appendChild(paymentReversalDocument.importNode(transactionAmountElement, true));

                                                final String reversalReferenceToken = String.valueOf(System.currentTimeMillis());

                                                final Element reversalReferenceNumberElement = paymentReversalDocument.createElement("ReferenceNumber");
                                                reversalReferenceNumberElement.setTextContent(reversalReferenceToken);
                                                transactionReversalElement.appendChild(reversalReferenceNumberElement);

                                                final Element reversalTicketNumberElement = paymentReversalDocument.createElement("TicketNumber");
                                                reversalTicketNumberElement.setTextContent(reversalReferenceToken);
                                                transactionReversalElement.appendChild(reversalTicketNumberElement);

                                                transactionReversalElement.appendChild(paymentReversalDocument.importNode(marketCodeElement, true));
                                                reversalElement.appendChild(transactionReversalElement);

                                                reversalElement.appendChild(paymentReversalDocument.importNode(terminalElement, true));
                                                if (!usePaymentProfile) {
                                                    reversalElement.appendChild(paymentReversalDocument.importNode(transactionCardElement, true));
                                                } else {
                                                    reversalElement.appendChild(paymentReversalDocument.importNode(transactionPaymentAccountElement, true));
                                                }

                                                paymentReversalDocument.appendChild(reversalElement);
                                                final DOMSource reversalDomSource = new DOMSource(paymentReversalDocument);
                                                final StringWriter reversalWriter = new StringWriter();
                                                final StreamResult reversalResult = new StreamResult(reversalWriter);
                                                final TransformerFactory reversalTf = TransformerFactory.newInstance();
                                                final Transformer reversalTransformer = reversalTf.newTransformer();
                                                reversalTransformer.transform(reversalDomSource, reversalResult);
                                                final String reversalXmlData = reversalWriter.toString();

                                                final Request.Builder reversalRequestBuilder = new Request.Builder();
                                                reversalRequestBuilder.url(getElementPSURL(0));
                                                reversalRequestBuilder.post(new RequestBody() {
                                                    @Override
                                                    public MediaType contentType() {
                                                        return MediaType.parse("text/xml");
                                                    }

                                                    @Override
                                                    public void writeTo(BufferedSink sink) throws IOException {
                                                        sink.writeUtf8(reversalXmlData);
                                                    }
                                                });

                                                SysLog.print("FragmentJobPayment::makeElementPSPayment::paymentRunnable_run::doInBackground::make(beginPaymentRequest::onSuccess::(reversalRequestBuilder.build()).execute()");
                                                // The reversal response is closed unread and any
                                                // exception is swallowed. The user sees only the
                                                // sale's error message, whatever the reversal's
                                                // outcome.
                                                try (Response reversalResponse = AndroidWebService.HttpClient.newCall(reversalRequestBuilder.build()).execute()) {
                                                    //Ignored
                                                } catch (Exception ignored) {
                                                }
                                            }
                                            // On partial approval the recorded amount is replaced
                                            // by the processor's ApprovedAmount. For example, a
                                            // 100.00 sale approved as "60.00" is recorded as 60.0.
                                            if (_success) {
                                                if (_partialApproved) {
                                                    paymentInfo.setAmount(Double.valueOf(_approvedAmmount));
                                                }
                                                // On SB360 backends the begun payment is completed
                                                // by its paymentId. Otherwise the payment is
                                                // recorded directly against the job.
                                                if (GC.IsBackendSB360()) {
                                                    GC.getDBHelper().finishSuccessfulJobPayment(_paymentId, _transactionId, paymentInfo.getAmount(), receiptEmail, presenter.job, paymentInfo, _partialApproved);
                                                } else {
                                                    GC.getDBHelper().recordJobPayment(presenter.job, paymentInfo, _transactionId, receiptEmail, _partialApproved);
                                                }
                                            } else {
                                                // A failed payment is finished only when a response
                                                // was actually parsed. After a network failure or
                                                // code 1001/1002 the begun payment is left
                                                // unfinished here.
                                                if (GC.IsBackendSB360() && networkSuccess) {
                                                    GC.getDBHelper().finishFailedJobPayment(_paymentId, paymentInfo.getAmount());
                                                }
                                            }
                                        } catch (Exception e) {
                                            SysLog.print("FragmentJobPayment::makeElementPSPayment::paymentRunnable_run::doInBackground::make(beginPaymentRequest::onSuccess+\n" + e.getMessage());
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onFailure() {
                                        _errorMessage = "Payment failed";
                                    }
                                });
                            } catch (Exception e) {
                                SysLog.print("FragmentJobPayment::makeElementPSPayment::paymentRunnable_run::doInBackground::exception" + e.getMessage());
                                e.printStackTrace();
                            }

                            // Code 101 on a swiper payment gets an extra hint about the card
                            // reader. This runs after the request whatever its outcome.
                            if (useSwiperData && _responseCode.equals("101")) {
                                _errorMessage += "\n\nPlease make sure you are using the correct Credit Card reader";
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Object o) {
                            SysLog.print("FragmentJobPayment::makeElementPSPayment::paymentRunnable_run::onPostExecute");
                            _paymentProgress.dismiss();
                            String title = _success ? (_partialApproved ? "Partial Approval" : "Success") : "Payment Failure";
                            Spanned finalFailureMessage = SpannedString.valueOf(_success ? "Payment successful" : _errorMessage);
                            // A partial approval replaces the success text with the approved
                            // amount in red. The vibration pattern is 0 ms delay, then 150 on, 150
                            // off, 150 on, with -1 meaning no repeat.
                            if (_partialApproved) {
                                Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                                v.vibrate(new long[]{0, 150, 150, 150}, -1);
                                finalFailureMessage = Html.fromHtml("Only <b><font color=\"red\">" + StringHelper.formatCurrency(Double.valueOf(_approvedAmmount)) + "</font></b> has been approved for this transaction");
                            }
                            SysLog.print("FragmentJobPayment::makeElementPSPayment::paymentRunnable_run::onPostExecute::title|" + title);
                            SysLog.print("FragmentJobPayment::makeElementPSPayment::paymentRunnable_run::onPostExecute::finalFailureMessage|" + finalFailureMessage);
                            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(title);
                            builder.setMessage(finalFailureMessage);

                            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    if (_success) {
                                        // Full approval passes true and partial approval passes
                                        // false. Failures call nothing.
                                        presenter.afterPaymentRecorded(!_partialApproved, null, true, false);
                                    }
                                }
                            });

                            // Only a partial approval offers deletion, and this path passes the
                            // processor's transaction id.
                            if (_partialApproved) {
                                builder.setNeutralButton("Delete Payment", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        presenter.afterPaymentRecorded(false, _transactionId, true, false);
                                    }
                                });
                            }

                            // The outcome dialog cannot be dismissed without choosing a button, so
                            // the presenter callback is not skipped.
                            builder.setCancelable(false);
                            builder.show();
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object[]{null});
                } catch (Exception e) {
                    SysLog.print("FragmentJobPayment::makeElementPSPayment::paymentRunnable_run::exception|" + e.getMessage());
                    e.printStackTrace();
                }
            }
        };

        // All checks run before the receipt dialog or any request. The null test comes before the
        // comparison so a null amount is never unboxed.
        if (usePaymentProfile && (_selectedPaymentProfileId == null || _selectedPaymentProfileId.isEmpty())) {
            showNoCustomerProfileSelected();
            return;
        }
        if (getAmount() == null || getAmount() <= 0) {
            showNoAmountMessage();
            return;
        }

        // The holder, number and expiration are required only for manual entry. Swiper and profile
        // data supply their own.
        if (!useSwiperData && !usePaymentProfile) {
            if (getNameOnCard().isEmpty()) {
                showNoCardHolder();
                return;
            }
            if (getCcNumber().isEmpty()) {
                showNoCcNumberMessage();
                return;
            }
            if (getCardExpiration() == null) {
                showNoCrExpirationMessage();
                return;
            }
        }

        // Cancelling the receipt dialog still runs the payment, with an empty email.
        if (GC.isPaymentReceiptEnabled()) {
            showPaymentReceiptEmailDialog(new EditTextDialog.OnPositiveButtonClickListener() {
                @Override
                public void onClicked(String email) {
                    paymentRunnable.run(email);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    paymentRunnable.run("");
                }
            });
        } else {
            paymentRunnable.run("");
        }
    }

    /**
     * Runs a payment with the receipt email, which is empty when no receipt is wanted.
     */
    private static abstract class PaymentRunnable {
        abstract void run(String email);
    }
}
