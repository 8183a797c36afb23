/*
 * Asks the server for the time sheet covering a date range, sending start and end as UTC ISO
 * strings, and reads back the sheet's id. Both setters must run before getParameters, because it
 * dereferences both fields to format them. getUrl builds the same call as a query string from a
 * TimeSheet's own start and end.
 */
package com.bradetia.ServiceBridge.timesheets;

import android.support.v4.util.SimpleArrayMap;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.WSParam;
import com.bradetia.core.network.NetworkRequest;
import com.bradetia.core.network.NetworkResponse;

import okhttp3.Response;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.json.JSONObject;

public class GetOrCreateTimeSheetRequest implements NetworkRequest<GetOrCreateTimeSheetRequest.GetOrCreateTimeSheetResponse> {

    /**
     * Wall-clock times with no zone; they are tied to the device's default zone only when
     * formatted.
     */
    private LocalDateTime _startDateTime;
    private LocalDateTime _endDateTime;

    public GetOrCreateTimeSheetRequest() {
    }

    @Override
    public SimpleArrayMap<String, String> getParameters() {
        return new SimpleArrayMap<String, String>() {{
            // toDateTime() places the local time in the default zone, then the DateTime
            // constructor keeps that instant but renders it in UTC: 09:00 local on a UTC+2 device
            // is sent as 07:00:00.000Z.
            put("StartDateTime", new DateTime(_startDateTime.toDateTime(), DateTimeZone.UTC).toString());
            put("EndDateTime", new DateTime(_endDateTime.toDateTime(), DateTimeZone.UTC).toString());
        }};
    }

    @Override
    public SimpleArrayMap<String, String> getLargeParameters() {
        return null;
    }

    @Override
    public String getName() {
        return "GetOrCreateTimeSheet";
    }

    public void setStartDateTime(LocalDateTime dateTime) {
        _startDateTime = dateTime;
    }

    public void setEndDateTime(LocalDateTime dateTime) {
        _endDateTime = dateTime;
    }

    public static String getUrl(TimeSheet timeSheet) {
        return "{{THEURL}}"
                + "?Method=GetOrCreateTimeSheet"
                + "&StartDateTime=" + new DateTime(timeSheet.StartDateTime.get().toDateTime(), DateTimeZone.UTC).toString()
                + "&EndDateTime=" + new DateTime(timeSheet.EndDateTime.get().toDateTime(), DateTimeZone.UTC).toString()
                + "&Version=" + WSParam.version()
                + "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName()
                + "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion()
                + "&SessionKey=XXX"
                + WSParam.newUUID();
    }



    public static class GetOrCreateTimeSheetResponse extends NetworkResponse {

        private long _newId;

        /**
         * _newId is set and setApiSuccess(true) called only when Success is true and Data.NewId
         * parses; if Success is false or anything throws, the exception is only printed, success
         * is never set here, and getNewId returns 0.
         */
        @Override
        public void parseHttpResponse(Response response) {
            try {
                JSONObject json = new JSONObject(response.body().string());
                if (json.optBoolean("Success")) {
                    _newId = json.getJSONObject("Data").getLong("NewId");
                    setApiSuccess(true);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * 0 unless a response with Success true and a NewId was parsed.
         */
        public long getNewId() {
            return _newId;
        }
    }
}
