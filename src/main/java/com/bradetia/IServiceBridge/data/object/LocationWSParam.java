/*
 * Holds one location sample and builds the URL for recording locations. That URL carries the
 * device identifier from GlobalController.GCPublic() but none of the sample fields, which only
 * pass through the getters and setters.
 */
package com.bradetia.IServiceBridge.data.object;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.WSParam;

import java.util.Calendar;

public class LocationWSParam extends WSParam {

	private String Latitude;
	private String Longitude;
	private String HorizontalAccuracy;
	public int id = 0;
	public String cTime;
	private Calendar time;
	
	public LocationWSParam(String ServerUrl) {
		super(ServerUrl, "RecordLocation");
	}
	
	public String postRecordLocations() {
		// The method name here is RecordLocations, not the RecordLocation name given to the
		// constructor; getMethod() is not used.
		String rez = getUrlPOST() + "?Method=RecordLocations" + "&Version=" + version() + "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() + "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion() +				
				"&SessionKey=XXX" +
				"&Identifier=" + GlobalController.GCPublic().getDevice().getDeviceID(GlobalController.GCPublic()) +				
				newUUID();
		return rez;
	}
	
    public String getLatitude() {
		return Latitude;
	}

	public void setLatitude(String latitude) {
		this.Latitude = latitude;
	}

	public String getLongitude() {
		return Longitude;
	}

	public void setLongitude(String longitude) {
		this.Longitude = longitude;
	}

	public String getHorizontalAccuracy() {
		return HorizontalAccuracy;
	}

	public void setHorizontalAccuracy(String horizontalAccuracy) {
		this.HorizontalAccuracy = horizontalAccuracy;
	}

	public void setTime(Calendar time) {
		this.time = time;
	}

	public Calendar getTime() {
		return time;
	}
}
