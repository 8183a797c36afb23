/*
 * Paged request parameters for pricing-group parts. The PagedEntityRequest setters store page,
 * page size, ms and ordering, and getRequestParams turns the stored values into a GET URL after
 * the common Method, Version, _cn, _cv and SessionKey parameters.
 */
package com.bradetia.IServiceBridge.data.object;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.WSParam;
import com.bradetia.ServiceBridge.entity.PagedEntityRequest;

public class JobPartGroupPriceWSParam extends WSParam implements PagedEntityRequest {
    private int _page;
    private long _ms;
    private int _pageSize;
    private boolean _orderByDate;

    public JobPartGroupPriceWSParam(String urlGET) {
        super(urlGET, "RetrievePricingGroupPartsPaged");
    }

    @Override
    public void setPage(int page) {
        _page = page;
    }

    @Override
    public void setMs(long ms) {
        _ms = ms;
    }

    @Override
    public void setResultsPerRetrieve(int resultsPerRetrieve) {
        _pageSize = resultsPerRetrieve;
    }

    @Override
    public void setOrderByDate(boolean orderByDate) {
        _orderByDate = orderByDate;
    }

    @Override
    public String getRequestParams(GlobalController GlobalController) {
        // Unset numeric fields go out as 0. The ordering flag adds OrderByUpdatedOnDate=true only
        // when set, and is otherwise absent rather than false.
        String res = getUrlGET() + "?" +
                "Method=" + getMethod()
                + "&Version=" + version()
                +"&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName()
                +"&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion()
                + "&SessionKey="+ GlobalController.getSessionKey()
                +"&Page="+ _page
                +"&ResultsPerRetrieve="+ _pageSize
                +"&ms="+ _ms
                +( _orderByDate ? "&OrderByUpdatedOnDate=true" : "");
        return res;
    }
}
