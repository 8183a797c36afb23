/*
 * Describes a customer request whose GET URL calls RetrieveCustomers with SkipFill=True. getBody
 * carries the customer ids given to the two-argument constructor, defaulting to empty. Two static
 * helpers build UpdateCustomFields request strings for one customer and differ only in where the
 * id comes from.
 */
package com.bradetia.IServiceBridge.data.object;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.WSParam;
import com.bradetia.IServiceBridge.data.entity.CeoCustomerCustomFields;
import com.bradetia.IServiceBridge.data.entity.CustomField;
import com.bradetia.IServiceBridge.utils.URLUTF8Encoder;

public class CeoCustomerCustomFieldsWSParam
		extends
			WSParam
        implements IPostRequest
{

	public CeoCustomerCustomFieldsWSParam(String _sURL) {
		super(_sURL, "RetrieveCustomers");
	}

    public CeoCustomerCustomFieldsWSParam(String _sURL, String customerIds) {
        this(_sURL);
        _customerIds = customerIds;
    }

    private String _customerIds = "";

    @Override
	public String getRequestParams(GlobalController gc)
	{
		return getUrlGET() + "?Method=" + getMethod() + "&Version="
				+ version() + "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName()
				+ "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion()
				+ "&SessionKey=" + GlobalController.GCPublic().getSessionKey()
				+ "&SkipFill=True";
	}


    public static  String  postChangeEquipmentCustomFields(CeoCustomerCustomFields csCustomFieldValues)
    {
        // The id comes from the entity's customer id. Type=0, the literal {{THEURL}} token and
        // SessionKey=XXX are fixed, and newUUID() output ends the string.
        String ret = "{{THEURL}}?Method=UpdateCustomFields&Version=" + version() +
                "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() + "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion() +
                "&SessionKey=XXX" + strTableId + csCustomFieldValues.getCustomerID() + "&Type=0" + WSParam.newUUID();
        return ret;
    }


    public static  String  postUpdateCustomerCustomField(CustomField cf, long id)
    {
        // Produces the same string as postChangeEquipmentCustomFields but with the id passed in
        // directly.
        String ret = "{{THEURL}}?Method=UpdateCustomFields&Version=" + version() +
                "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() + "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion() +
                "&SessionKey=XXX" + strTableId + id + "&Type=0" + WSParam.newUUID();
        return ret;
    }

    /**
     * Public, static and not final; both helpers use it as the TableId query key prefix before the
     * id.
     */
    public static  String  strTableId = "&TableId=";


    @Override
    public byte[] getBody()
    {
        String body = "CustomerIds=" + URLUTF8Encoder.encode(this._customerIds);
        return body.getBytes();
    }
}
