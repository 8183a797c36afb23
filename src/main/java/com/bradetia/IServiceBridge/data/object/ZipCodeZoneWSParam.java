/*
 * Builds request URLs for zip-code zone data. getRequestParams pages through
 * RetrieveZipCodeZonesPaged using the page, page size, ms and order flag that callers set through
 * the PagedEntityRequest setters. getRetrieveOnlineParams asks for the zones of one zip code
 * against this object's URL. The static getRetrieveZipCodeParams looks up a zip code against
 * gc.getSBAPIURL() instead. Page and size default to 0 and ms to 0 until their setters run.
 */
package com.bradetia.IServiceBridge.data.object;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.WSParam;
import com.bradetia.IServiceBridge.utils.URLUTF8Encoder;
import com.bradetia.ServiceBridge.entity.PagedEntityRequest;

public class ZipCodeZoneWSParam extends WSParam implements PagedEntityRequest {	
	private static final String Method_Retrieve="RetrieveZipCodeZonesPaged";
	private boolean _orderByDate;
    /**
     * This field is 0 only until setMs is called; after that it is always at least 1.
     */
    private long ms=0;
    private int page;
    private int resultsPerRetrieve;

    public ZipCodeZoneWSParam(String urlGET) {
        super(urlGET,Method_Retrieve);
    }


    public long getMs() {
        return ms;
    }
    /**
     * For example, setMs(0) and setMs(-5) both store 1, and setMs(1500) stores 1500.
     */
    @Override
    public void setMs(long ms) {
        this.ms = (ms <= 0) ? 1 : ms; //Set ms to 1 if < = 0.
    }
    
    //PagedEntityRequest
    @Override
    public void setPage(int p) {
        this.page = p;
    }
    public int getPage() {
        return page;
    }
    @Override
    public void setResultsPerRetrieve(int p) {
        this.resultsPerRetrieve = p;
    }
    public int getResultsPerRetrieve() {
        return resultsPerRetrieve;
    }
    
    @Override
    public String getRequestParams(GlobalController gc) {
        // OrderByUpdatedOnDate is added only when the flag is true; when false the parameter is
        // left out rather than sent as false.
        String params = getUrlGET() + "?" +
                        "Method=" + getMethod() + "&" +
                        "Version=" + version() + "&" +
                        "_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() + "&" +
                        "_cv=" + GlobalController.GCPublic().getAppController().getAppVersion() + "&" +
                        
                        "SessionKey=" + gc.getSessionKey() + "&" +
                        "Page=" + getPage() + "&" +
                        "ResultsPerRetrieve=" + getResultsPerRetrieve() + "&" +
                        "ms=" + getMs() + (_orderByDate ? "&OrderByUpdatedOnDate=true" : "" );
        return params;
    }
    
    
    private static final String getRetrieveOnlineParamsMethodName = "RetrieveZipCodeZones";
    /**
     * Uses its own method name instead of getMethod(), so it asks for zones of a single zip code
     * without paging. The zip code is URL-encoded.
     */
    public String getRetrieveOnlineParams(GlobalController gc, String zip) {
        String params = getUrlGET() + "?" +
            "Method=" + getRetrieveOnlineParamsMethodName + "&" +
            "Version=" + version() + "&" +
            "_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() + "&" +
            "_cv=" + GlobalController.GCPublic().getAppController().getAppVersion() + "&" +
            "SessionKey=" + gc.getSessionKey() + "&" +
            "ZipCode=" + URLUTF8Encoder.encode(zip); 

        return params;
    }

    /**
     * Being static, this method uses the controller's API URL rather than a urlGET. ZipCode comes
     * right after Method, and SessionKey comes last.
     */
    public static String getRetrieveZipCodeParams(GlobalController gc, String zip)
    {
        String params = gc.getSBAPIURL() + "?" +
            "Method=" + "RetrieveZipCode&" + "ZipCode=" + URLUTF8Encoder.encode(zip) + "&" + 
            "Version=" + WSParam.version() + "&" +
            "_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() + "&" +
            "_cv=" + GlobalController.GCPublic().getAppController().getAppVersion() + "&" +
            "SessionKey=" + gc.getSessionKey();

        //Do not add GUID
        return params;
    }


    /**
     * Only getRequestParams reads this flag.
     */
    @Override
    public void setOrderByDate(boolean orderByDate) {
        _orderByDate = orderByDate;
    }
}
