/*
 * Builds request URLs for zones. getRequestParams pages through RetrieveZonesPaged with the page,
 * page size, ms and order flag held by this object. getRetrieveOnlineParams asks RetrieveZones for
 * the list without paging, ms or ordering. The PagedEntityRequest setters must run before
 * getRequestParams, because it only reads the stored fields; unset, they stay at 0 and false.
 */
package com.bradetia.IServiceBridge.data.object;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.WSParam;
import com.bradetia.ServiceBridge.entity.PagedEntityRequest;

public class ZoneWSParam extends WSParam implements PagedEntityRequest {
	private final static String Method_Retrieve="RetrieveZonesPaged";
    /**
     * This field stays 0 until setMs is called; after that it is at least 1.
     */
    private long ms=0;
    private int page;
    private int resultsPerRetrieve;
    private boolean _orderByDate;

    public ZoneWSParam(String urlGET) {
        super(urlGET,Method_Retrieve);
    }
    
    public long getMs() {
        return ms;
    }
    /**
     * For example, setMs(0) stores 1 and setMs(42) stores 42.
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
        // The parameter order is fixed: Method, Version, _cn, _cv, SessionKey, Page,
        // ResultsPerRetrieve and ms. The flag adds "&OrderByUpdatedOnDate=true" only when true.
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

    private static final String getRetrieveOnlineParamsMethodName = "RetrieveZones";
    /**
     * This method shares urlGET with the paged request but ignores page, ms and the order flag.
     */
    public String getRetrieveOnlineParams(GlobalController gc) {
        String params = getUrlGET() + "?" +
            "Method=" + getRetrieveOnlineParamsMethodName + "&" +
            "Version=" + version() + "&" +
            "_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() + "&" +
            "_cv=" + GlobalController.GCPublic().getAppController().getAppVersion() + "&" +
            "SessionKey=" + gc.getSessionKey(); 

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
