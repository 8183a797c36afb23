package com.bradetia.ServiceBridge.equipment;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.WSParam;
import com.bradetia.ServiceBridge.entity.PagedEntityRequest;

/**
 * Asset Categories Param for webservice mobile sync "RetrieveEquipmentCategoriesPaged"
 */
public class EquipmentItemCategoryWSParam extends WSParam implements PagedEntityRequest
{
    /**
     * Current page.
     */
    private int _page;
    /**
     * Last modification date of local asset category.
     */
    private long _ms;
    /**
     * Number of results per pages.
     */
    private int _pageSize;
    /**
     * Order by modification date.
     */
    private boolean _orderByDate;
    
    /**
     * Construct object.
     * 
     * @param url
     * Webservice URL.
     */
    public EquipmentItemCategoryWSParam(String url)
    {
        // The second argument is the server method name for category pages. It is sent as the
        // Method value, so it must match the method the server exposes.
        super(url, "RetrieveEquipmentCategoriesPaged");
    }

    /**
     * {@inheritDoc}.
     */
    public void setPage(int page)
    {
        _page = page;
    }

    /**
     * {@inheritDoc}.
     */
    public void setMs(long ms)
    {
        _ms = ms;
    }

    /**
     * {@inheritDoc}.
     */
    public void setResultsPerRetrieve(int pageSize)
    {
        _pageSize = pageSize;
    }

    /**
     * {@inheritDoc}.
     */
    public void setOrderByDate(boolean orderByDate)
    {
        _orderByDate = orderByDate;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public String getRequestParams(GlobalController GC)
    {
        // Page, ResultsPerRetrieve and ms are always sent, as 0 if their setter was never called.
        // OrderByUpdatedOnDate appears only when true; false is sent by leaving it out. Example:
        // page 2, size 50, ms 0 gives "&Page=2&ResultsPerRetrieve=50&ms=0".
        return getUrlGET() + "?Method=" + getMethod() 
        + "&Version=" + version()
        + "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName()
        + "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion()
        + "&SessionKey=" + GC.getSessionKey() 
        + "&Page=" + _page
        + "&ResultsPerRetrieve=" + _pageSize
        + "&ms=" + _ms
        + (_orderByDate ? "&OrderByUpdatedOnDate=true" : "");
    }

}
