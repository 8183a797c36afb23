/*
 * Builds the GET request string for product downloads in one of two modes. The paged mode sends
 * page, page size, the ms marker and optional date ordering; the other mode looks up one product
 * name with zone pricing and price level. Callers fill the fields through the setters and then
 * call getRequestParams. That method adds the platform name and app version from
 * GlobalController.GCPublic() and the session key of the controller passed in. Calling setName
 * switches the object into name mode for good, since nothing resets byName.
 */
package com.bradetia.IServiceBridge.data.object;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.WSParam;
import com.bradetia.IServiceBridge.utils.URLUTF8Encoder;
import com.bradetia.ServiceBridge.entity.PagedEntityRequest;

public class ProductsWSParam  extends WSParam implements PagedEntityRequest{
	private long PriceLevelId;
	private int page;
	private int resultsPerRetrieve;
	private long ZonePricingId;
	private String name;
	/**
	 * Package-private flag raised by setName; while true, getRequestParams sends no page, page
	 * size, ms or date ordering.
	 */
	boolean byName=false;
	private boolean _orderByDate;
	/**
	 * Stays 0 until setMs is called, so the request can carry ms=0 only if setMs was never used.
	 */
	private long ms=0;
	public ProductsWSParam(String baseWSUrl) {
		super(baseWSUrl, "RetrieveProductsPaged");
	}
	public long getMs(){
		return ms;
	}
	
	@Override
	public void setMs(long ms) {
		
		// Zero or negative values are raised to 1; for example, setMs(0) and setMs(-5) both store
		// 1, and the request ends with &ms=1.
		if(ms<=0){
			ms=1; // force update date if ms = 0
		}
		this.ms = ms;
	}
	
	public long getPriceLevelId() {
		return PriceLevelId;
	}
	public void setPriceLevelId(long priceLevelId) {
		PriceLevelId = priceLevelId;
	}
	@Override
	public void setPage(int page) {
		this.page = page;
	}
	public int getPage() {
		return page;
	}
	@Override
	public void setResultsPerRetrieve(int resultsPerRetrieve) {
		this.resultsPerRetrieve = resultsPerRetrieve;
	}
	public int getResultsPerRetrieve() {
		return resultsPerRetrieve;
	}
	public void setZonePricingId(long ZonePricingId) {
		this.ZonePricingId = ZonePricingId;
	}
	public long getZonePricingId() {
		return ZonePricingId;
	}
	
	@Override
	public String getRequestParams(GlobalController gc) {
		String params;
		// Name mode uses the fixed method RetrieveProducts instead of the paged method name given
		// to the constructor. Only this branch sends ZonePricingId and PriceLevelId, and the name
		// is URL-encoded because it is free text.
		if (byName) {
			params = this.getUrlGET() + "?Method=RetrieveProducts&Version=" + WSParam.version() + "&_cn="
					+ GlobalController.GCPublic().getDevice().getPlatformName()+"&_cv="+GlobalController.GCPublic().getAppController().getAppVersion()+"&SessionKey="
					+ gc.getSessionKey() + "&ProductName=" + URLUTF8Encoder.encode(this.getName()) + "&ZonePricingId="
					+ this.getZonePricingId() + "&PriceLevelId=" + this.getPriceLevelId();
		} else {
			// The paged method name is the one passed to the super constructor.
			// OrderByUpdatedOnDate is appended only after setOrderByDate(true) and is never sent
			// as false.
			params = this.getUrlGET() + "?Method=" + this.getMethod() + "&Version=" + WSParam.version() + "&_cn="
					+ GlobalController.GCPublic().getDevice().getPlatformName()+"&_cv="+GlobalController.GCPublic().getAppController().getAppVersion()
					+ "&SessionKey=" + gc.getSessionKey() + "&Page=" + this.getPage() + "&ResultsPerRetrieve="
					+ this.getResultsPerRetrieve() + "&ms=" + this.getMs()+(_orderByDate ? "&OrderByUpdatedOnDate=true":"");
		}

		return params;
	}

	public void setName(String Name) {
		this.name = Name;
		byName = true;
	}

	public String getName() {
		return name;
	}
	@Override
	public void setOrderByDate(boolean value) {
		_orderByDate=value;
		
	}
	
}
