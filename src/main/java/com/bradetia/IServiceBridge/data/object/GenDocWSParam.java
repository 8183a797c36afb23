/*
 * Builds the GET URL for the documents-by-location request. Unlike the paged param classes it
 * keeps no state: location, page and page size are passed as call arguments and appended after the
 * shared Method, Version, _cn, _cv and SessionKey parameters.
 */
package com.bradetia.IServiceBridge.data.object;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.WSParam;

public class GenDocWSParam  extends WSParam {
  
    public GenDocWSParam(String urlGET)
    {
        super(urlGET, "RetrieveDocumentsByLocations");
    }
    public String getRequestParams(GlobalController GlobalController, long locationIds, int page, int resultsPerRetrieve)
    {
      
        String res = getUrlGET() + "?" +
                "Method=" + getMethod() +
                "&Version=" + version() +
                "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() +
                "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion()+
                "&SessionKey="+ GlobalController.getSessionKey()+
                "&LocationIds="+locationIds+
                "&Page="+page+
                "&ResultsPerRetrieve="+resultsPerRetrieve;
  
        return res;
    }
}
