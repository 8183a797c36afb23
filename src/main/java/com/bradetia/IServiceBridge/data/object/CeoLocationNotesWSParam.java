/*
 * Describes the RetrieveLocationsNotes request. The GET URL takes platform, app version and
 * session key from the global controller. The POST body carries the location ids given to the
 * two-argument constructor. A static helper builds an UpdateLocationNotes request string for one
 * location.
 */
package com.bradetia.IServiceBridge.data.object;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.WSParam;
import com.bradetia.IServiceBridge.data.entity.CeoLocationNotes;
import com.bradetia.IServiceBridge.utils.URLUTF8Encoder;

public class CeoLocationNotesWSParam
		extends
			WSParam
        implements IPostRequest
{

	public CeoLocationNotesWSParam(String _sURL) {
        super(_sURL, "RetrieveLocationsNotes");
    }
    public CeoLocationNotesWSParam(String _sURL, String locationIds) {
        this(_sURL);
        _locationIds = locationIds;
    }
	/**
	 * Written as the NotesToUpdate value by postUpdateLocationNotes, 0 or 1.
	 */
	public static final int MainNotesToUpdate = 0;
	public static final int PrivateNotesToUpdate = 1;
    @Override
	public String getRequestParams(GlobalController GC)
	{

            return getUrlGET() + "?Method=" + getMethod() + "&Version="
                    + version() + "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName()
                    + "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion()
                    + "&SessionKey=" + GlobalController.GCPublic().getSessionKey();
	}


    public static  String  postUpdateLocationNotes(CeoLocationNotes _csLocationNotes, int notesToUpdate)
    {
        // Takes the location id from the notes entity. The string opens with the literal
        // {{THEURL}} token, holds SessionKey=XXX as written and ends with newUUID() output.
        String ret = "{{THEURL}}?Method=UpdateLocationNotes&Version=" + version() +
                "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() + "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion() +
                "&SessionKey=XXX" + JobsWSParam.strLocationId + _csLocationNotes.getLocationID() + "&NotesToUpdate=" + notesToUpdate + WSParam.newUUID();
        return ret;
    }

    private String _locationIds = "";


    @Override
    public byte[] getBody()
    {
        // With the one-argument constructor the ids stay at their empty default.
        String body = "LocationIds=" + URLUTF8Encoder.encode(this._locationIds);
        return body.getBytes();
    }
}
