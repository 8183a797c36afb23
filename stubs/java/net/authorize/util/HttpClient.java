/*
 * Stand-in for net.authorize.util.HttpClient (Authorize.Net Android SDK, not served here): the
 * SDK's HTTP client, of which the payment code reads whether the last post failed on the network.
 * The stand-in gateway answers in-process, so Merchant clears the flag on every post.
 */
package net.authorize.util;

public class HttpClient {

    public static boolean NetworkError = false;

    private HttpClient() {
    }
}
