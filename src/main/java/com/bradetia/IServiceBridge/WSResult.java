/*
 * Wraps one web-service reply as a success flag plus either a payload or a WSError. The
 * constructors take a plain string with an explicit outcome, a JSON body or an XML body, and each
 * sets success before any error or data. The error getters return the stored message or code only
 * when success is false. RetCodes lists the codes, and the two static checks group them into
 * not-active cases and host or route cases.
 */
package com.bradetia.IServiceBridge;

import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.SysLog;
import com.bradetia.sb.helpers.JSONHelper;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;

public class WSResult {

    private boolean success;
    public boolean isNetworkError = false;
    private org.w3c.dom.Document xmlDocument;

    private WSError error;

    /**
     * Non-static inner class, so each instance needs an enclosing WSResult.
     */
    public class WSError {

        private int code;
        private String message;

        public WSError(int code, String message) {
            super();
            this.code = code;
            this.message = message;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

    }

    public static class OldNewIds {
        public String NewId;
        public String OldId;

        /**
         * Long.parseLong throws NumberFormatException when OldId is null or not a whole number,
         * e.g. "12a".
         */
        public long getOldIdInt() {
            return Long.parseLong(OldId);
        }
    }

    public static class OldNewJobLines {
        public long ScheduleID;
        public long OldLineID;
        public long NewLineID;
        public long OldKitInstID;
        public long NewKitInstID;
    }

    /**
     * On failure the message becomes the error with code -999, which isHostOrRouteError treats as
     * a host or route error; on success the string is kept as dataStr.
     */
    public WSResult(boolean aOk, String aResultOrErrMsg) {
        this.setSuccess(aOk);
        if (!aOk) {
            error = new WSError(RetCodes.ResultRecieveError, aResultOrErrMsg);
            setError(error);
        } else {
            setDataStr((aResultOrErrMsg));
        }
    }

    /**
     * Same as the two-argument form, but the caller chooses the failure code.
     */
    public WSResult(boolean aOk, String aResultOrErrMsg, int xCode) {
        this.setSuccess(aOk);
        if (!aOk) {
            error = new WSError(xCode, aResultOrErrMsg);
            setError(error);
        } else {
            setDataStr(aResultOrErrMsg);
        }
    }


    public WSResult(String jsonStr) {
        parseJSON(jsonStr);
    }

    /**
     * Send whole XML String
     */
    public WSResult(String xmlStringFromServer, boolean isXML) {
        // The boolean only selects this overload over the JSON one. The whole XML text is logged
        // and then parsed into a DOM. Any failure, including malformed XML, leaves success false
        // with code -1000, which isHostOrRouteError does not count.
        try {
            SysLog.print("WSResult XML= " + xmlStringFromServer);
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // do not resolve external entities where the parser supports it
            try {
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
            }
            // If the factory rejected either feature, the builder is created with its default
            // entity handling.
            DocumentBuilder db = dbf.newDocumentBuilder();

            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xmlStringFromServer));

            org.w3c.dom.Document xmlDoc = db.parse(is);

            setSuccess(true);
            setXmlDocument(xmlDoc);

        } catch (Exception e) {
            setSuccess(false);
            setError(-1000, e.getMessage());
        }
    }

    /**
     * If "Success" or "Data" is missing, the fallback reads "status" or "Status"; it succeeds only
     * for "OK" in any case and stores the whole object as data. A blank status leaves success as
     * already set, so a reply with Success true but no Data stays successful with null data. Text
     * that is not a JSON object gives code -888.
     */
    private void parseJSON(String jsonStr) {

        try {
            JSONObject jsonData = new JSONObject(jsonStr);

            try {
                setSuccess(jsonData.getBoolean("Success"));
                setData(jsonData.get("Data"));
            } catch (Exception e) {
                String status = JSONHelper.getOptionalStringValue(jsonData, new String[]{"status", "Status"}, "");

                if (!StringUtilis.strIsEmptyOrWhiteSpace(status)) {
                    setSuccess(status.toUpperCase().equals("OK"));
                    setData(jsonData);
                }

            }
            // Runs after either branch. An "Error" object supplies Code (default -777) and
            // Message; otherwise the "Error" string is stored with code 999.
            if (!success) {
                JSONObject errObj = jsonData.optJSONObject("Error");

                if (errObj != null) {
                    setError(errObj);
                } else {
                    String errNull = JSONHelper.getOptionalStringValue(jsonData, "Error");
                    setError(new WSError(999, errNull));
                }
            }
        } catch (JSONException e) {
            setSuccess(false);
            error = new WSError(RetCodes.ResultJSonParseError, "JSON parse exception: " + e.getMessage());
        }
    }

    private String dataStr;

    /**
     * Parsed payload of a JSON response
     */
    private Object data;

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getDataStr() {
        return dataStr;
    }

    public void setDataStr(String dataStr) {
        this.dataStr = dataStr;
    }

    /**
     * A null object leaves the current error unchanged.
     */
    public void setError(JSONObject errorJSONObject) {

        if (errorJSONObject != null) {
            int code = errorJSONObject.optInt("Code", RetCodes.ResultJSonUnknownError);
            String message = JSONHelper.getOptionalStringValue(errorJSONObject, "Message");

            setError(new WSError(code, message));
        }
    }

    public void setError(WSError error) {
        this.error = error;
    }

    public void setError(int code, String message) {
        error = new WSError(code, message);
    }

    /**
     * These three getters ignore any stored error while success is true, returning "", -1 and ""
     * respectively.
     */
    public String getErrorMessage() {
        if (!success && error != null) {

            return error.getMessage();
        } else
            return "";
    }

    public int getErrorCode() {
        if (!success && error != null) {
            return error.getCode();
        } else
            return -1;
    }

    public String getErrorCodeMessage() {
        if (!success && error != null) {
            return error.getCode() + " - " + error.getMessage();
        } else
            return "";
    }

    public void setData(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }

    public org.w3c.dom.Document getXmlDocument() {
        return xmlDocument;
    }

    public void setXmlDocument(org.w3c.dom.Document xmlDocument) {
        this.xmlDocument = xmlDocument;
    }

    public class RetCodes {

        /**
         * Session is not valid
         */
        public final static int SessionInvalid_100 = 100;

        /**
         * Could not authenticate
         */

        public final static int CouldNotAuthenticate_101 = 101;

        /**
         * Could not find device record
         */

        public final static int DeviceNotFound_110 = 110;

        /**
         * Company's subscription is not active
         */

        public final static int CompanySubscriptionIsNotActive_120 = 120;

        /**
         * Device subscription is not active
         */

        public final static int DeviceSubscriptionIsNotActive_130 = 130;

        /**
         * Device is not in active status
         */

        public final static int DeviceIsNotInActiveStatus_140 = 140;

        /**
         * Demo device stopped, e-mail must be entered
         */

        public final static int DemoDeviceStopNeedEnterEmail_150 = 150;

        /**
         * Remove current journal request from journal queue
         */

        public static final int RemoveRequestFromQueue_300 = 300;
        public final static int ResultRecieveError = -999;
        public final static int ResultJSonUnknownError = -777;
        public final static int ResultJSonParseError = -888;

    }

    /**
     * Codes 110 and 150 always show the not-active screen; 120 and 140 do so only when
     * isNoUserDataPresent is true, and 130 never does. Example: code 120 with user data present
     * returns false.
     */
    public static boolean NeedToShowNotActiveScreen(int retCode, boolean isNoUserDataPresent) {
        return RetCodes.DeviceNotFound_110 == retCode || RetCodes.DemoDeviceStopNeedEnterEmail_150 == retCode ||
                (isNoUserDataPresent && (RetCodes.CompanySubscriptionIsNotActive_120 == retCode || RetCodes.DeviceIsNotInActiveStatus_140 == retCode));
    }

    /**
     * True only for the three local negative codes -999, -777 and -888; the XML failure code -1000
     * and the JSON fallback code 999 return false.
     */
    public static boolean isHostOrRouteError(int retCode) {
        return RetCodes.ResultRecieveError == retCode || RetCodes.ResultJSonUnknownError == retCode || RetCodes.ResultJSonParseError == retCode;
    }
}
