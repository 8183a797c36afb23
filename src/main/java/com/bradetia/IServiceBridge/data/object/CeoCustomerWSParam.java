/*
 * Describes a customer retrieval request as a GET URL in one of two modes. By default it is the
 * paged RetrieveCustomersPaged call with page, page size, ms and optional OrderByUpdatedOnDate.
 * After setName it becomes a RetrieveCustomers call filtered by that name. The session key comes
 * from the gc argument, while platform name and app version come from the global controller.
 */
package com.bradetia.IServiceBridge.data.object;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.WSParam;
import com.bradetia.IServiceBridge.utils.URLUTF8Encoder;
import com.bradetia.ServiceBridge.entity.PagedEntityRequest;

public class CeoCustomerWSParam
		extends
			WSParam
        implements PagedEntityRequest
{

	private String name;

	public CeoCustomerWSParam(String _sURL)
    {
		super(_sURL, "RetrieveCustomersPaged");

	}


    private long ms = 0;


    /**
     * @param ms the ms to set
     */
    @Override
    public void setMs(long ms)
    {
        // Zero or negative values are stored as 1, so setMs(0) gives ms=1; before any call ms is
        // 0.
        if (ms <= 0)
        {
            ms = 1;
        }
        this.ms = ms;
    }

    /**
     * @return the ms
     */
    public long getMs()
    {
        return this.ms;
    }

    private int page;


    /**
     * @param page the page to set
     */
    @Override
    public void setPage(final int page)
    {
        this.page = page;
    }

    /**
     * @return the page
     */
    public int getPage()
    {
        return this.page;
    }

    private int resultsPerRetrieve;


    /**
     * @param resultsPerRetrieve the resultsPerRetrieve to set
     */
    @Override
    public void setResultsPerRetrieve(final int resultsPerRetrieve)
    {
        this.resultsPerRetrieve = resultsPerRetrieve;
    }

    /**
     * @return the resultsPerRetrieve
     */
    public int getResultsPerRetrieve()
    {
        return this.resultsPerRetrieve;
    }

    /**
     * Set only by setName and never cleared, so an instance cannot return to paged mode.
     */
    boolean byName = false;


    @Override
	public String getRequestParams(GlobalController gc)
    {
        if (byName)
        {
            // The name is URL-encoded into Filter; page, size and ms are not sent in this mode.
            return getUrlGET() + "?Method=RetrieveCustomers&Version="
                    + version() + "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName()
                    + "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion()
                    + "&SessionKey=" + gc.getSessionKey() + "&Filter=" + URLUTF8Encoder.encode(getName());
        }
        else
        {
            // Page and ResultsPerRetrieve go in as stored with no range check.
            // OrderByUpdatedOnDate=true is appended only after setOrderByDate(true).
            return getUrlGET() + "?Method=" + getMethod() + "&Version="
                    + version() + "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName()
                    + "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion()
                    + "&SessionKey=" + gc.getSessionKey() +
                    "&Page=" + getPage() + "&ResultsPerRetrieve=" + getResultsPerRetrieve() + "&ms=" + getMs()
                    + (_orderByDate ? "&OrderByUpdatedOnDate=true" : "");
        }
    }

    /**
     * @param name
     *            the name to set
     */
    public void setName(String name) {
        this.name = name;
        byName = true;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    private boolean _orderByDate;
    @Override
    public void setOrderByDate(boolean orderByDate)
    {
        this._orderByDate = orderByDate;
    }

}
