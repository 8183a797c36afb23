/*
 * Builds the paged retrieve URL for zone pricing (RetrieveZonePricingPaged). getRequestParams uses
 * the page, page size, ms and order flag set through the PagedEntityRequest setters, so those
 * setters should run first.
 */
package com.bradetia.IServiceBridge.data.object;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.WSParam;
import com.bradetia.ServiceBridge.entity.PagedEntityRequest;

public class ZonePricingWSParam extends WSParam implements PagedEntityRequest {
	private static final String Method_Retrieve="RetrieveZonePricingPaged";
    /**
     * This field stays 0 until setMs is called; after that it is at least 1.
     */
    private long ms=0;
    private int page;
    private int resultsPerRetrieve;
    private boolean _orderByDate;

    public ZonePricingWSParam(String urlGET) {
        super(urlGET,Method_Retrieve);
    }

    public long getMs() {
        return ms;
    }
    
    /**
     * For example, setMs(-1) stores 1 and setMs(200) stores 200.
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
        // OrderByUpdatedOnDate=true is appended only when the flag is set; otherwise the URL ends
        // with the ms value.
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


    @Override
    public void setOrderByDate(boolean orderByDate) {
        _orderByDate = orderByDate;
    }

}
