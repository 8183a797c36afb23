/*
 * Builds the web-service URLs for tenders. The instance method getRequestParams forms a
 * RetrieveTender GET request filtered by the customer id and job id set on the object beforehand.
 * The static postRemoveTender builds a DeletePayment request string for one tender from its id
 * alone.
 */
package com.bradetia.IServiceBridge.data.object;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.WSParam;
import com.bradetia.IServiceBridge.data.entity.Tender;

public class TenderWSParam extends WSParam {
	
	public TenderWSParam(String url){
		super(url, "RetrieveTender");
	}
	
	/**
	 * Both ids start at 0 when their setters are never called, and that 0 is then sent in the
	 * request.
	 */
	private long customerID;
	private long jobId;
	
	@Override
	public String getRequestParams(GlobalController g) {
			
		return getUrlGET() + "?Method=" + getMethod() + "&Version=" + version() + "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() + "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion()
		+ "&SessionKey=" + g.getSessionKey()
		+"&CustomerId=" + getCustomerID()
		+"&JobId=" + getJobId();
	}
	
	/**
	 * This is a public, non-final static parameter prefix that postRemoveTender places directly
	 * before the tender id.
	 */
	public static String strLineId = "&TenderId=";

	public static String postRemoveTender(Tender tender){
		// Concatenating with an empty string turns the numeric tender id into text.
		String sLineId = tender.getTenderID()+"";
		String link = "{{THEURL}}?Method=DeletePayment&Version=" + version() + "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() + "&_cv=" 
		+ GlobalController.GCPublic().getAppController().getAppVersion()+ strLineId + sLineId + "&SessionKey=XXX"+ newUUID();
		
		return link;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public long getCustomerID() {
		return customerID;
	}


	public long getJobId() {
		return jobId;
	}

	public void setJobId(long jobId) {
		this.jobId = jobId;
	}

	
	

}
