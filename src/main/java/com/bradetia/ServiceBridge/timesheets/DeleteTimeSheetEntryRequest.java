/*
 * Describes the delete-entry call in two forms: as a NetworkRequest whose one "Id" parameter
 * carries the value stored by setTimeSheetEntryId, and as a static URL builder. The response type
 * reads nothing from the HTTP body.
 */
package com.bradetia.ServiceBridge.timesheets;

import android.support.v4.util.SimpleArrayMap;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.WSParam;
import com.bradetia.core.network.NetworkRequest;
import com.bradetia.core.network.NetworkResponse;

import okhttp3.Response;

public class DeleteTimeSheetEntryRequest implements NetworkRequest<DeleteTimeSheetEntryRequest.DeleteTimeSheetEntryResponse> {

    /**
     * Defaults to 0 until setTimeSheetEntryId is called; getParameters sends whatever value is
     * held when it runs.
     */
    private long _timeSheetEntryId;

    //region RequestParameterPlaceholders
    public final static String TIME_SHEET_ENTRY_ID_PLACEHOLDER = "{{TimeSheetEntryId}}";
    //endregion

    @Override
    public SimpleArrayMap<String, String> getParameters() {
        // A fresh map is built on every call, so a later setTimeSheetEntryId changes the next
        // result.
        return new SimpleArrayMap<String, String>() {{
            put("Id", String.valueOf(_timeSheetEntryId));
        }};
    }

    @Override
    public SimpleArrayMap<String, String> getLargeParameters() {
        return null;
    }

    @Override
    public String getName() {
        return "DeleteTimeSheetEntry";
    }

    public void setTimeSheetEntryId(long id) {
        _timeSheetEntryId = id;
    }

    /**
     * Puts TIME_SHEET_ENTRY_ID_PLACEHOLDER in the Id position verbatim, so the string does not
     * depend on setTimeSheetEntryId; version, platform name and app version are read each time it
     * runs.
     */
    public static String getUrl(TimeSheetEntry timeSheetEntry) {
        return "{{THEURL}}"
                + "?Method=DeleteTimeSheetEntry"
                + "&Id=" + TIME_SHEET_ENTRY_ID_PLACEHOLDER
                + "&Version=" + WSParam.version()
                + "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName()
                + "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion()
                + "&SessionKey=XXX"
                + WSParam.newUUID();
    }

    public static class DeleteTimeSheetEntryResponse extends NetworkResponse {
        /**
         * Leaves the body unread and never calls setApiSuccess.
         */
        @Override
        public void parseHttpResponse(Response response) {
        }
    }
}
