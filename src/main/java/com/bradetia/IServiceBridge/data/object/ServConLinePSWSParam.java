/*
 * Builds the paged GET request for the service contract lines named in the constructor's method.
 * Page, page size, ms and date ordering come from the setters. The platform name and app version
 * come from GlobalController.GCPublic(), and the session key from the controller passed to
 * getRequestParams.
 */
package com.bradetia.IServiceBridge.data.object;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.WSParam;
import com.bradetia.ServiceBridge.entity.PagedEntityRequest;

public class ServConLinePSWSParam extends WSParam implements PagedEntityRequest {
	
	private int page;
	private int resultsPerRetrieve;
	/**
	 * Stays 0 until setMs runs; setMs itself never stores less than 1.
	 */
	private long ms=0;
	
	private boolean _orderByDate;
	
	public ServConLinePSWSParam(String baseWSUrl) {
		super(baseWSUrl, "RetrieveServiceContractLinesPSPaged");
	}
	
	public long getMs(){
		return ms;
	}
	
	@Override
	public void setMs(long ms) {
		// For example, setMs(-3) stores 1, so the query ends with &ms=1.
		if(ms<=0){
			ms=1; // force update date if ms = 0
		}
		this.ms = ms;
	}
	
	@Override
	public void setPage(int page) {
		this.page = page;
	}
	public int getPage() {
		return page;
	}
	public int getResultsPerRetrieve() {
		return resultsPerRetrieve;
	}
	@Override
	public void setResultsPerRetrieve(int resultsPerRetrieve) {
		this.resultsPerRetrieve = resultsPerRetrieve;
	}
	
	
	@Override
	public String getRequestParams(GlobalController gc) {
		// Page and ResultsPerRetrieve are sent as set, or 0 if their setters were never called.
		// OrderByUpdatedOnDate appears only when the flag is true.
		return this.getUrlGET()+"?Method=" + this.getMethod() + "&Version=" + WSParam.version() + "&_cn="
				+ GlobalController.GCPublic().getDevice().getPlatformName() + "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion()
				+ "&SessionKey=" + gc.getSessionKey() +"&Page="+this.getPage()+
				"&ResultsPerRetrieve="+this.getResultsPerRetrieve()+"&ms="+this.getMs()+(_orderByDate ? "&OrderByUpdatedOnDate=true":"");
	}
	@Override
	public void setOrderByDate(boolean value) {
		_orderByDate=value;
		
	}
}
