/*
 * Describes the RetrieveCustomersNotes request. getRequestParams gives a GET URL with platform,
 * app version and session key read from the global controller. getBody sends the customer ids
 * given to setCustomerIds, URL-encoded. A static helper builds an UpdateCustomerNotes request
 * string for one customer.
 */
package com.bradetia.IServiceBridge.data.object;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.WSParam;
import com.bradetia.IServiceBridge.data.entity.CeoCustomerNotes;
import com.bradetia.IServiceBridge.utils.URLUTF8Encoder;

public class CeoCustomerNotesWSParam
		extends
			WSParam
        implements IPostRequest
{

	public CeoCustomerNotesWSParam(String _sURL) {
		super(_sURL, "RetrieveCustomersNotes");
	}
	/**
	 * Passed as notesToUpdate to postUpdateCustomerNotes and written as the NotesToUpdate query
	 * value, 0 or 1.
	 */
	public static final int MainNotesToUpdate = 0;
	public static final int PrivateNotesToUpdate = 1;
    @Override
	public String getRequestParams(GlobalController GC)
	{

        if (_byCustomerIds)
        {
            return getUrlGET() + "?Method=" + getMethod() + "&Version="
                    + version() + "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName()
                    + "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion()
                    + "&SessionKey=" + GlobalController.GCPublic().getSessionKey();
        }
        else
        {
            return getUrlGET() + "?Method=" + getMethod() + "&Version="
                    + version() + "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName()
                    + "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion()
                    + "&SessionKey=" + GlobalController.GCPublic().getSessionKey();
        }
	}


    public static  String  postUpdateCustomerNotes(CeoCustomerNotes _csCustomerNotes, int notesToUpdate)
    {
        // The customer id comes from the notes entity. The string begins with the literal
        // {{THEURL}} token, carries SessionKey=XXX as written and ends with newUUID() output.
        String ret = "{{THEURL}}?Method=UpdateCustomerNotes&Version=" + version() +
                "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() + "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion() +
                "&SessionKey=XXX" + JobsWSParam.strCustomerId + _csCustomerNotes.getCustomerID() + "&NotesToUpdate=" + notesToUpdate + WSParam.newUUID();
        return ret;
    }

    private String _customerIds = "";
    private boolean _byCustomerIds = false;


    public void setCustomerIds(String customerIds)
    {
        _byCustomerIds = true;
        _customerIds = customerIds;
    }

    @Override
    public byte[] getBody()
    {
        // Sent even if setCustomerIds was never called, in which case the ids are the empty
        // default.
        String body = "CustomerIds=" + URLUTF8Encoder.encode(this._customerIds);
        return body.getBytes();
    }
}
