/*
 * Stand-in for net.authorize.auth.TransactionKeyAuthentication (Authorize.Net Android SDK, not
 * served here): a merchant's API login id and transaction key.
 */
package net.authorize.auth;

public class TransactionKeyAuthentication {

    private final String _name;
    private final String _transactionKey;

    private TransactionKeyAuthentication(String name, String transactionKey) {
        _name = name;
        _transactionKey = transactionKey;
    }

    public static TransactionKeyAuthentication createMerchantAuthentication(String name, String transactionKey) {
        return new TransactionKeyAuthentication(name, transactionKey);
    }

    public String getName() {
        return _name;
    }

    public String getTransactionKey() {
        return _transactionKey;
    }
}
