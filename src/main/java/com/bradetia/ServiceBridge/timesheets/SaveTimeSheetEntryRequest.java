/*
 * Sends a new or changed time sheet entry to the server and reads back its id. The constructor
 * copies what it needs from the entry at once, so later changes to the entry are not sent: UTC
 * date strings, code, customer, a comma-joined tag list, notes and the parent sheet's server id
 * looked up through TimeSheetService. Short values go out through getParameters and the tag list
 * and notes through getLargeParameters; an id of 0 means no Id is sent at all.
 */
package com.bradetia.ServiceBridge.timesheets;

import android.support.v4.util.SimpleArrayMap;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.WSParam;
import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.core.network.NetworkRequest;
import com.bradetia.core.network.NetworkResponse;

import okhttp3.Response;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;

public class SaveTimeSheetEntryRequest implements NetworkRequest<SaveTimeSheetEntryRequest.SaveTimeSheetEntryResponse> {

    /**
     * 0 when the entry has no server id yet; getParameters then leaves Id out.
     */
    private long _id;
    /**
     * 0 when the parent sheet is not found or has no server id.
     */
    private long _timeSheetId;
    private String _startDateTime, _endDateTime;
    private long _entryCodeId;
    /**
     * Null when the entry has no tags, so getLargeParameters omits the key.
     */
    private String _entryTagIds;
    private String _notes;
    private long _customerId;

    //region RequestParameterPlaceholders
    public final static String TIME_SHEET_ENTRY_ID_PARAMETER = "&Id={{Id}}";
    public final static String TIME_SHEET_ENTRY_ID_PLACEHOLDER = "{{Id}}";
    public final static String TIME_SHEET_ID_PLACEHOLDER = "{{TimeSheetId}}";
    //endregion

    public SaveTimeSheetEntryRequest(TimeSheetEntry entry) {
        if (entry.Id.isSet()) {
            _id = entry.Id.get();
        }
        // Local wall time is placed in the device's default zone and re-expressed in UTC: 09:00 at
        // UTC+2 becomes 07:00:00.000Z.
        _startDateTime = new DateTime(entry.StartDateTime.get().toDateTime(), DateTimeZone.UTC).toString();
        _endDateTime = new DateTime(entry.EndDateTime.get().toDateTime(), DateTimeZone.UTC).toString();
        _entryCodeId = entry.CodeId.get();

        // Tag IDs are separated by ','.
        if (entry.TagIds.getValues().size() > 0) {
            // With tag ids 4, 9 and 12 the first gives "4" and the loop appends ",9" and ",12",
            // producing "4,9,12" with no leading comma.
            _entryTagIds = String.valueOf(entry.TagIds.getValues().get(0).get());
            if (entry.TagIds.getValues().size() > 1) {
                for (int i = 1; i < entry.TagIds.getValues().size(); i ++) {
                    _entryTagIds += "," + entry.TagIds.getValues().get(i).get();
                }
            }
        }

        // Notes stays null when unset, so no Notes key is sent.
        if (entry.Notes.isSet()) {
            _notes = entry.Notes.get();
        }

        _customerId = entry.CustomerId.get();

        // The entry keeps its sheet's local rowid; the server takes the sheet's own id, which stays 0
        // while the sheet has none.
        TimeSheet timeSheet = CoreApplication.get().requestService(TimeSheetService.class).getTimeSheet(entry.LocalTimeSheetId.get());
        // A null result for an unknown local id also leaves _timeSheetId at 0.
        if (timeSheet != null && timeSheet.Id.isSet()) {
            _timeSheetId = timeSheet.Id.get();
        }
    }

    @Override
    public SimpleArrayMap<String, String> getParameters() {
        return new SimpleArrayMap<String, String>(){{
            // An entry without a server id omits Id entirely instead of sending 0.
            if (_id != 0) {
                put("Id", String.valueOf(_id));
            }
            // Sent even when it is 0.
            put("TimeSheetId", String.valueOf(_timeSheetId));
            put("StartDateTime", _startDateTime);
            put("EndDateTime", _endDateTime);
            put("TimeSheetEntryCodeId", String.valueOf(_entryCodeId));
            put("CustomerId", String.valueOf(_customerId));
        }};
    }

    @Override
    public SimpleArrayMap<String, String> getLargeParameters() {
        // Returns an empty map, not null, when the entry has neither tags nor notes.
        return new SimpleArrayMap<String, String>(){{
            if (_entryTagIds != null) {
                put("TimeSheetEntryTagIds", _entryTagIds);
            }
            if (_notes != null) {
                put("Notes", _notes);
            }
        }};
    }

    /**
     * Reads the entry's dates, code and customer when called; the Id and TimeSheetId positions
     * hold the placeholder constants literally.
     */
    public static String getUrl(TimeSheetEntry timeSheetEntry) {
        return "{{THEURL}}"
                + "?Method=SaveTimeSheetEntry"
                + "&Id=" + TIME_SHEET_ENTRY_ID_PLACEHOLDER
                + "&TimeSheetId=" + TIME_SHEET_ID_PLACEHOLDER
                + "&StartDateTime=" + new DateTime(timeSheetEntry.StartDateTime.get().toDateTime(), DateTimeZone.UTC).toString()
                + "&EndDateTime=" + new DateTime(timeSheetEntry.EndDateTime.get().toDateTime(), DateTimeZone.UTC).toString()
                + "&TimeSheetEntryCodeId=" + timeSheetEntry.CodeId.get()
                + "&CustomerId=" + timeSheetEntry.CustomerId.get()
                + "&Version=" + WSParam.version()
                + "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName()
                + "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion()
                + "&SessionKey=XXX"
                + WSParam.newUUID();
    }

    @Override
    public String getName() {
        return "SaveTimeSheetEntry";
    }

    public static class SaveTimeSheetEntryResponse extends NetworkResponse {

        private long _newId;

        @Override
        public void parseHttpResponse(Response response) {
            try {
                JSONObject json = new JSONObject(response.body().string());
                // _newId is set and success recorded only when Success is true and Data.NewId
                // parses; otherwise, including when an exception is printed, getNewId returns 0
                // and setApiSuccess is never called.
                if (json.optBoolean("Success")) {
                    _newId = json.getJSONObject("Data").getLong("NewId");
                    setApiSuccess(true);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        public long getNewId() {
            return _newId;
        }
    }
}
