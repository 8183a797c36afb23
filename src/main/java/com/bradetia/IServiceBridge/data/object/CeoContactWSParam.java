/*
 * Describes a contact retrieval request as a GET URL in one of two modes. By default it is the
 * paged RetrieveContactsPaged call with page, page size, ms and optional date ordering. After
 * setLocationIds it becomes RetrieveContacts, with the location ids sent in the POST body from
 * getBody. Both URLs read platform name, app version and session key from the global controller at
 * call time, not from the gc argument. A static helper builds an UpdateContactEmail request string
 * without needing an instance.
 */
package com.bradetia.IServiceBridge.data.object;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.WSParam;
import com.bradetia.IServiceBridge.utils.URLUTF8Encoder;
import com.bradetia.ServiceBridge.entity.PagedEntityRequest;

public class CeoContactWSParam
        extends
        WSParam
        implements
        IPostRequest,
        PagedEntityRequest
{
    public CeoContactWSParam(String url)
    {
        super(url, "RetrieveContactsPaged");

    }

    private long ms = 0;


    /**
     * @param ms the ms to set
     */
    @Override
    public void setMs(long ms)
    {
        // Values of zero or below are raised to 1, so setMs(0) and setMs(-5) both store 1; before
        // any call the field is 0.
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
        return ms;
    }

    private int page;


    @Override
    public void setPage(int page)
    {
        this.page = page;
    }

    /**
     * @return the page
     */
    public int getPage()
    {
        return page;
    }

    private int resultsPerRetrieve;


    @Override
    public void setResultsPerRetrieve(int resultsPerRetrieve)
    {
        this.resultsPerRetrieve = resultsPerRetrieve;
    }

    /**
     * @return the resultsPerRetrieve
     */
    public int getResultsPerRetrieve()
    {
        return resultsPerRetrieve;
    }

    /**
     * Switched on only by setLocationIds and never switched off, so paging settings are ignored by
     * getRequestParams once it is set.
     */
    boolean byLocationIds = false;

    @Override
    public String getRequestParams(GlobalController gc)
    {
        if (byLocationIds)
        {
            return getUrlGET() + "?Method=RetrieveContacts&Version=" + version() + "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName()
                   + "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion() + "&SessionKey=" + GlobalController.GCPublic().getSessionKey();
        }
        else
        {
            return getUrlGET() + "?Method=" + getMethod() + "&Version=" + version() + "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName()
                    + "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion() + "&SessionKey=" + GlobalController.GCPublic().getSessionKey() +
                    "&Page=" + getPage() + "&ResultsPerRetrieve=" + getResultsPerRetrieve() + "&ms=" + getMs()
                    + (_orderByDate ? "&OrderByUpdatedOnDate=true" : "");
        }
    }

    public static String posUpdateContactEmail(long contactId, String email)
    {
        // Begins with the literal {{THEURL}} token and carries SessionKey=XXX as written rather
        // than this object's URL and key. The email is URL-encoded but the contact id is not, and
        // newUUID() output is appended last.
        String ret = "{{THEURL}}?Method=UpdateContactEmail&Version=" + version() +
                "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() + "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion() +
                "&SessionKey=XXX" + JobsWSParam.strContactId + contactId + "&Email=" + URLUTF8Encoder.encode(email) + newUUID();
        return ret;
    }

    private String locationIds = "";

    public void setLocationIds(String locationIds)
    {
        byLocationIds = true;
        this.locationIds = locationIds;
    }

    @Override
    public byte[] getBody()
    {
        // Built in both modes; getBytes uses the platform default charset.
        String body = "LocationIds=" + URLUTF8Encoder.encode(this.locationIds);
        return body.getBytes();
    }

    private boolean _orderByDate;
    @Override
    public void setOrderByDate(boolean orderByDate)
    {
        _orderByDate = orderByDate;
    }

}
