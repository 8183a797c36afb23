/*
 * Stand-in for net.authorize.aim.Result (Authorize.Net Android SDK, not served here): the gateway's
 * answer to a payment transaction. isOk() is true for an approved transaction.
 */
package net.authorize.aim;

import net.authorize.ResponseCode;
import net.authorize.ResponseReasonCode;
import net.authorize.xml.MessageType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Result {

    private final ResponseCode _responseCode;
    private final String _transId;
    private final String _accountNumber;
    private final List<ResponseReasonCode> _transactionResponseErrors = new ArrayList<ResponseReasonCode>();
    private final List<MessageType> _messages;

    /**
     * @param reason the reason of a transaction that was not approved, else null
     * @param message the request's result message
     */
    public Result(ResponseCode responseCode, ResponseReasonCode reason, MessageType message, String transId, String accountNumber) {
        _responseCode = responseCode;
        _transId = transId;
        _accountNumber = accountNumber;
        if (responseCode != ResponseCode.APPROVED && reason != null) {
            _transactionResponseErrors.add(reason);
        }
        _messages = Collections.singletonList(message);
    }

    public boolean isOk() {
        return _responseCode == ResponseCode.APPROVED;
    }

    public ResponseCode getResponseCode() {
        return _responseCode;
    }

    public String getTransId() {
        return _transId;
    }

    /**
     * The card number with all but the last four digits hidden, like "XXXX1111".
     */
    public String getAccountNumber() {
        return _accountNumber;
    }

    public List<ResponseReasonCode> getTransactionResponseErrors() {
        return _transactionResponseErrors;
    }

    public List<MessageType> getMessages() {
        return _messages;
    }
}
