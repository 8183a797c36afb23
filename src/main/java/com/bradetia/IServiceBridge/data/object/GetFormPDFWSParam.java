/*
 * Static helpers that build two GET URLs against GlobalController.getSBAPIURL() rather than the
 * base URL given to the constructor, so no instance is needed to call them. getUrl requests a form
 * PDF by its URL-encoded guid, and getUrlForLatest requests a job preview URL by numeric job id.
 * Both read the session key, platform name and app version from the passed controller at call
 * time.
 */
package com.bradetia.IServiceBridge.data.object;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.WSParam;
import com.bradetia.IServiceBridge.utils.URLUTF8Encoder;

public class GetFormPDFWSParam extends WSParam {

    public GetFormPDFWSParam(String urlGET, String method)
    {
        super(urlGET, method);
    }
    public static String getUrl(String HID, GlobalController GlobalController)
    {
        String res = GlobalController.getSBAPIURL() + "?" +
                "Method=GetFormPDF" +
                "&Guid=" + URLUTF8Encoder.encode(HID) +
                "&Version=" + version() +
                "&SessionKey=" + GlobalController.getSessionKey() +
                "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() +
                "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion();
        return res;
    }
    public static String getUrlForLatest( long JobID,  GlobalController GlobalController)
    {
        String res = GlobalController.getSBAPIURL() + "?" +
                "Method=RetrieveJobPreviewUrl" +
                "&JobId=" + JobID +
                "&Version=" + version() +
                "&SessionKey=" + GlobalController.getSessionKey() +
                "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() +
                "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion();
        return res;
    }
}
