/*
 * Builds only a URL string for the delete-time-sheet method: the Id position holds
 * TIME_SHEET_ID_PLACEHOLDER literally, and the version, platform name and app version come from
 * WSParam and the global controller each time getUrl runs.
 */
package com.bradetia.ServiceBridge.timesheets;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.WSParam;

public class DeleteTimeSheetRequest {

    //region RequestParameterPlaceholders
    public final static String TIME_SHEET_ID_PLACEHOLDER = "{{TimeSheetId}}";
    //endregion

    public DeleteTimeSheetRequest() {
    }

    public static String getUrl() {
        return "{{THEURL}}"
                + "?Method=DeleteTimeSheet"
                + "&Id=" + TIME_SHEET_ID_PLACEHOLDER
                + "&Version=" + WSParam.version()
                + "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName()
                + "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion()
                + "&SessionKey=XXX"
                + WSParam.newUUID();
    }
}
