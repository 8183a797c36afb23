/*
 * Charges a card through a remote merchant gateway and reports the outcome by exception. run
 * builds an XML charge request with the DOM API from values read off the fragment (card, expiry,
 * amount and optional name, postal code and security code) and the UUID given at construction. It
 * serializes the request to a string and posts it over OkHttp, then scans the reply with a pull
 * parser. A sign-on error, a declined charge, a warning-level charge or an I/O failure each ends
 * in a PaymentException, while a plain success returns normally. The gateway's transaction ID is
 * written into the fragment's _intuitPaymentTransId as a side effect.
 */
package com.bradetia.ServiceBridge.client.screens;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.ServiceBridge.client.service.AndroidWebService;
import com.bradetia.SysLog;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.ProcessingInstruction;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

class PaymentRunnable {

    final FragmentJobPayment fragment;
    /**
     * Sent as TransRequestID, so each charge request carries the ID the caller passed in.
     */
    private String _uuid = null;

    public PaymentRunnable(final FragmentJobPayment fragment, final String uuid) {
        this.fragment = fragment;
        _uuid = uuid;
    }

    /**
     * Returns normally only when a charge response had statusCode 0 and no sign-on error stopped
     * the scan; every other outcome throws. PaymentException is not an IOException, so it passes
     * the outer catch untouched, and parser or XML setup exceptions propagate as they are.
     */
    public void run() throws Exception {
        try {

            SysLog.print("FragmentJobPayment::makeIntuitPayment::PaymentRunnable::run");

            //create qb payment request xml

            //create document object
            final DocumentBuilderFactory docBuildFactory = DocumentBuilderFactory.newInstance();
            final DocumentBuilder documentBuilder = docBuildFactory.newDocumentBuilder();
            final Document document = documentBuilder.newDocument();

            //create processing instruction
            final ProcessingInstruction pi = document.createProcessingInstruction("qbmsxml", "");
            // Produces the qbmsxml processing instruction carrying version="4.5", which lands
            // before the root element because it is appended to the document first.
            pi.setData("version=\"4.5\"");
            document.appendChild(pi);

            //QBMSXML element
            final Element qbmsXMLElement = document.createElement("QBMSXML");
            document.appendChild(qbmsXMLElement);

            //SignonMsgsRq elements
            final Element signonMsgsRqElement = document.createElement("SignonMsgsRq");
            qbmsXMLElement.appendChild(signonMsgsRqElement);

            final Element signonDesktopRqElement = document.createElement("SignonDesktopRq");
            signonMsgsRqElement.appendChild(signonDesktopRqElement);

            final Element clientDateTimeElement = document.createElement("ClientDateTime");
            final TimeZone tz = TimeZone.getTimeZone("UTC");
            // Minute precision with a literal Z; the next line sets the formatter to UTC so the Z
            // holds whatever the device's time zone is.
            final DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
            df.setTimeZone(tz);
            clientDateTimeElement.setTextContent(df.format(new java.util.Date()));
            signonDesktopRqElement.appendChild(clientDateTimeElement);

            final Element applicationLoginElement = document.createElement("ApplicationLogin");
            applicationLoginElement.setTextContent(fragment.GC.getCCXWebID());
            signonDesktopRqElement.appendChild(applicationLoginElement);

            final Element connTicketElement = document.createElement("ConnectionTicket");
            connTicketElement.setTextContent(GlobalController.intuitKey);
            signonDesktopRqElement.appendChild(connTicketElement);

           //////////////////////////////////////////////////////////////
           //QBMSXMLMsgs elements
            final Element qbmsXMLMsgsRqElement = document.createElement("QBMSXMLMsgsRq");
            qbmsXMLElement.appendChild(qbmsXMLMsgsRqElement);

            final Element customerCreditCardRqElement = document.createElement("CustomerCreditCardChargeRq");
            qbmsXMLMsgsRqElement.appendChild(customerCreditCardRqElement);

            final Element transElement = document.createElement("TransRequestID");
            transElement.setTextContent(_uuid);
            customerCreditCardRqElement.appendChild(transElement);

            final Element creditCardElement = document.createElement("CreditCardNumber");
            creditCardElement.setTextContent(fragment.getCcNumber());
            customerCreditCardRqElement.appendChild(creditCardElement);

            // Sent without zero padding, so a card expiring in March (Calendar.MONTH = 2) is sent
            // as "3".
            final Element expirationMonthElement = document.createElement("ExpirationMonth");
            expirationMonthElement.setTextContent(String.valueOf(fragment.getCardExpiration().get(Calendar.MONTH) + 1)); //Calendar.MONTH start from 0
            customerCreditCardRqElement.appendChild(expirationMonthElement);

            final Element expirationYearElement = document.createElement("ExpirationYear");
            expirationYearElement.setTextContent(String.valueOf(fragment.getCardExpiration().get(Calendar.YEAR)));
            customerCreditCardRqElement.appendChild(expirationYearElement);

            final Element amountElement = document.createElement("Amount");
            // Fixed pattern with US symbols, so the amount always has a dot separator, two
            // decimals and no grouping whatever the device locale: 1234.5 becomes "1234.50" and 7
            // becomes "7.00".
            final NumberFormat df2 = new DecimalFormat("#0.00", DecimalFormatSymbols.getInstance(Locale.US));

            // The optional elements are built here but appended further down only when their value
            // is not blank.
            final Element cardNameElement = document.createElement("NameOnCard");
            cardNameElement.setTextContent(fragment.getNameOnCard());

            amountElement.setTextContent(df2.format(fragment.getAmount()));

            final Element zipElement = document.createElement("CreditCardPostalCode");
            zipElement.setTextContent(fragment.getZIP());

            final Element ccvElement = document.createElement("CardSecurityCode");
            ccvElement.setTextContent(fragment.getCCV());

            final Element ecommElement = document.createElement("IsECommerce");
            ecommElement.setTextContent(String.valueOf(false));

            final Element mobileElement = document.createElement("IsMobile");
            mobileElement.setTextContent(String.valueOf(true));

            // Final child order is TransRequestID, CreditCardNumber, ExpirationMonth,
            // ExpirationYear, IsECommerce, IsMobile, Amount, then NameOnCard, CreditCardPostalCode
            // and CardSecurityCode when present; moving an append changes the order in the sent
            // XML.
            customerCreditCardRqElement.appendChild(ecommElement);
            customerCreditCardRqElement.appendChild(mobileElement);

            ////////////////////////////////

            customerCreditCardRqElement.appendChild(amountElement);
            // A blank name, postal code or security code leaves its element out entirely instead
            // of sending an empty tag.
            if (!StringUtilis.strIsEmptyOrWhiteSpace(fragment.getNameOnCard())) {
                customerCreditCardRqElement.appendChild(cardNameElement);
            }

            if (!StringUtilis.strIsEmptyOrWhiteSpace(fragment.getZIP())) {
                customerCreditCardRqElement.appendChild(zipElement);
            }

            if (!StringUtilis.strIsEmptyOrWhiteSpace(fragment.getCCV())) {
                customerCreditCardRqElement.appendChild(ccvElement);
            }

            //formatting to string
            final DOMSource domSource = new DOMSource(document);
            final StringWriter writer = new StringWriter();
            final StreamResult result = new StreamResult(writer);
            final TransformerFactory transformerFactory = TransformerFactory.newInstance();
            final javax.xml.transform.Transformer transformer = transformerFactory.newTransformer();
            transformer.transform(domSource, result);

            //define intuit server URL
            final String url = (fragment.GC.isCCTestMode()) ? "https://merchantaccount.ptc.quickbooks.com/j/AppGateway" : "https://merchantaccount.quickbooks.com/j/AppGateway";

            // The body is written as UTF-8 and labelled application/x-qbmsxml; the URL switches to
            // the test endpoint when the controller reports card test mode.
            final Request request = new Request.Builder()
                    .url(url)
                    .post(new RequestBody() {
                        @Override
                        public okhttp3.MediaType contentType() {
                            return okhttp3.MediaType.parse("application/x-qbmsxml");
                        }

                        @Override
                        public void writeTo(final BufferedSink sink) throws IOException {
                            sink.writeUtf8(writer.toString());
                        }
                    })
                    .build();


            // Built from the shared client, so it shares that client's connection pool, with
            // 30-second connect, read and write limits; retryOnConnectionFailure(false) stops
            // OkHttp from silently resending this charge POST after a connection failure.
            final OkHttpClient client = AndroidWebService.HttpClient.newBuilder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(false)
                    .build();

            // Stays empty if the call fails with a non-I/O exception, and the parse below then
            // finds no success.
            String stringResp = "";

            //get response
            try (
                    Response response = client.newCall(request).execute()) {
                // The HTTP status is not checked, so any returned body is parsed. A failed call
                // is rethrown and reported as a network error below.
                stringResp = response.body().string();
            } catch (IOException e) {
                // Rethrown so the outer catch turns it into the network-error PaymentException.
                throw e;
            } catch (Exception ignored) {
                //ignore exception. stringResp stays empty if exception raised. Will throw exception in further steps
            }

            final XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new StringReader(stringResp));


            //read responded data

            int event = parser.getEventType();
            // Only a CustomerCreditCardChargeRs start tag sets success. If none is seen, the
            // method ends in a non-network PaymentException with whatever failureMessage holds,
            // which may be empty.
            boolean success = false;
            boolean warning = false;
            String failureMessage = "";
            // Scans start tags in document order. A SignonDesktopRs whose statusCode is not 0
            // stops the scan as a failure. For CustomerCreditCardChargeRs, statusCode 0 means
            // success, 10100 means success with a warning and keeps its message, and any other
            // code means failure and stops the scan. After a success the loop keeps going, so a
            // later tag can overwrite the result.
            while (event != XmlPullParser.END_DOCUMENT) {
                //if error
                if (event == XmlPullParser.START_TAG
                        && parser.getName().equals("SignonDesktopRs")
                        && !parser.getAttributeValue(null, "statusCode").equals("0")) {

                    failureMessage = parser.getAttributeValue(null, "statusMessage");
                    break;

                } else if (event == XmlPullParser.START_TAG
                        && parser.getName().equals("CustomerCreditCardChargeRs")) {

                    if (parser.getAttributeValue(null, "statusCode").equals("0")) {
                        success = true;
                    } else if (parser.getAttributeValue(null, "statusCode").equals("10100")) { // warning
                        success = true;
                        warning = true;
                        failureMessage = parser.getAttributeValue(null, "statusMessage");
                    } else {
                        failureMessage = parser.getAttributeValue(null, "statusMessage");
                        success = false;
                        break;
                    }

                }

                //get transaction ID
                if (event == XmlPullParser.START_TAG
                        && parser.getName().equals("CreditCardTransID")) {

                    // Steps from the start tag to its text event so getText returns the ID. The
                    // next() at the end of the loop then moves past that text. The ID is stored
                    // even when the charge ends as a warning.
                    parser.next();
                    fragment._intuitPaymentTransId = parser.getText();
                }
                event = parser.next();
            }

            SysLog.print("FragmentJobPayment::makeIntuitPayment::PaymentRunnable::run::success|" + success);
            SysLog.print("FragmentJobPayment::makeIntuitPayment::PaymentRunnable::run::warning|" + warning);
            SysLog.print("FragmentJobPayment::makeIntuitPayment::PaymentRunnable::run::failureMessage|" + failureMessage);

            // A warning still throws, flagged as both network and warning, so the caller gets the
            // gateway's message even though success was set.
            if (!success) {
                throw new PaymentException(fragment, failureMessage, false, false);
            } else if (success && warning) { //if success, but with warning, still throw exception
                throw new PaymentException(fragment, failureMessage, true, true);
            }
        } catch (IOException e) {
            // Catches IOExceptions from the HTTP call and those raised later, such as while
            // reading the reply with parser.next.
            throw new PaymentException(fragment, "Network connection error.", true, false);
        }
    }
}
