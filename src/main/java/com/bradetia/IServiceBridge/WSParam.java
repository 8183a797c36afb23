/*
 * Holds a service URL and method name and builds the request query from them; the version in the
 * query comes from DebugVars.APIVersion.
 */
package com.bradetia.IServiceBridge;

import com.bradetia.DebugVars;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.UUID;

public class WSParam {

    public static final String THEURL = "{{THEURL}}";
    public static final String _cN = "&_cn=";
    public static final String _cV = "&_cv=";
    /**
     * Prints up to seven fraction digits without trailing zeros, e.g. 2.50 as "2.5" and 3.0 as
     * "3".
     */
    public static final NumberFormat FORMAT_DOUBLE = new DecimalFormat("0.#######");

    private String method = "";
    private String url = "";

    public WSParam(String aURL, String aMethod) {
        setUrl(aURL);
        setMethod(aMethod);
    }

    /**
     * Returns a ready query fragment with a fresh random UUID, starting with "&" so it appends to
     * an existing query.
     */
    public static String newUUID() {
        return "&UUID=" + UUID.randomUUID().toString();
    }


    public void setMethod(String method) {
        this.method = method;
    }

    public String getMethod() {
        return method;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrlGET() {

        return url;
    }

    /**
     * Returns the THEURL placeholder, not the stored url.
     */
    public String getUrlPOST() {
        return THEURL;
    }

    /**
     * For a stored url u the result is u?Method=Unknown&Version=4.0.
     */
    public String getRequestParams(GlobalController gc) {
        String params = getUrlGET();
        params += "?Method=Unknown&Version=" + WSParam.version();
        return params;
    }

    public static String version() {
        return DebugVars.APIVersion;
    }
}
