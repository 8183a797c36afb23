/*
 * Builds the GET request for service contract lines in one of two modes: paged retrieval driven by
 * page, page size, ms and date ordering, or a request keyed by a single contract id once
 * setServConId has been called. getRequestParams picks the mode from the byServConId flag. Both
 * modes add the platform name and app version from GlobalController.GCPublic() and the session key
 * from the controller passed in.
 */
package com.bradetia.IServiceBridge.data.object;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.WSParam;
import com.bradetia.ServiceBridge.entity.PagedEntityRequest;

public class ServConLineWSParam extends WSParam implements PagedEntityRequest{
	
	private int page;
	private int resultsPerRetrieve;
	
	public ServConLineWSParam(String baseWSUrl) {
		super(baseWSUrl, "RetrieveServiceContractLinesPaged");
	}
	private long ms=0;
	private boolean _orderByDate;
	
	public long getMs(){
		return ms;
	}
	
	@Override
	public void setMs(long ms) {
		if(ms<=0){
			// setMs(0) stores 1, and the request then carries &ms=1.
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
	
	private long ServConId=0;
	/**
	 * Raised by setServConId and never cleared, so once a contract id is given the object no
	 * longer produces a paged request.
	 */
	boolean byServConId=false;
	
	@Override
	public String getRequestParams(GlobalController gc) {
		String params;
		// Contract mode uses the fixed method RetrieveServiceContractLines and sends only
		// ServConId, dropping page, page size, ms and date ordering. For example, setServConId(42)
		// yields ...&ServConId=42.
		if(byServConId){
			params=this.getUrlGET()+"?Method=RetrieveServiceContractLines&Version=" + WSParam.version()+"&_cn="
					+ GlobalController.GCPublic().getDevice().getPlatformName() + "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion()+"&SessionKey="
					+ gc.getSessionKey() +"&ServConId="+this.getServConId();
		}
		else{
		// The paged method name comes from the constructor, and OrderByUpdatedOnDate is added only
		// when the flag is true.
		params=this.getUrlGET()+"?Method=" + this.getMethod() + "&Version=" + WSParam.version() + "&_cn="
				+ GlobalController.GCPublic().getDevice().getPlatformName() + "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion()
				+ "&SessionKey=" + gc.getSessionKey() +"&Page="+this.getPage()+
				"&ResultsPerRetrieve="+this.getResultsPerRetrieve()+"&ms="+this.getMs()+(_orderByDate ? "&OrderByUpdatedOnDate=true":"");	
		}
		return params;
	}
	public long getServConId() {
		return ServConId;
	}
	public void setServConId(long ServConId) {
		this.ServConId = ServConId;
		byServConId=true;
	}
	@Override
	public void setOrderByDate(boolean value) {
		 _orderByDate=value; 
		
	}
}
