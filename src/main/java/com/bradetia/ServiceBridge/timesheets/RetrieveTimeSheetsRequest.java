/*
 * Downloads time sheets together with their entries in one call. parseHttpResponse walks the Data
 * array, builds a TimeSheet for each element and, in the same pass, a list of TimeSheetEntry
 * objects that it files in a map under that sheet's server id. Callers read sheets from
 * getTimeSheets and their entries from getTimeSheetIdToEntryMap, linked only by that id. The
 * request itself carries no parameters.
 */
package com.bradetia.ServiceBridge.timesheets;

import android.support.v4.util.SimpleArrayMap;

import com.bradetia.core.entity.LongProperty;
import com.bradetia.core.network.NetworkRequest;
import com.bradetia.core.network.NetworkResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

public class RetrieveTimeSheetsRequest implements NetworkRequest<RetrieveTimeSheetsRequest.RetrieveTimeSheetsResponse> {

    public RetrieveTimeSheetsRequest() {
    }

    @Override
    public SimpleArrayMap<String, String> getParameters() {
        return null;
    }

    @Override
    public SimpleArrayMap<String, String> getLargeParameters() {
        return null;
    }

    @Override
    public String getName() {
        return "RetrieveTimeSheets";
    }

    public static class RetrieveTimeSheetsResponse extends NetworkResponse {

        private List<TimeSheet> _timeSheets;
        /**
         * Created in the constructor, so it is empty rather than null when parsing fails; a
         * repeated sheet id in the data replaces the earlier entry list.
         */
        private Map<Long, List<TimeSheetEntry>> _timeSheetIdToEntryMap;

        public RetrieveTimeSheetsResponse() {
            _timeSheetIdToEntryMap = new HashMap<>();
        }

        //region Public parser logic

        @Override
        public void parseHttpResponse(Response response) {

            try {
                JSONObject json = new JSONObject(response.body().string());
                // Stored first, so an exception later in the loop keeps the flag true while the
                // sheet list and map hold only what was parsed before the failing element.
                setApiSuccess(json.optBoolean("Success"));
                if (isApiSuccess()) {
                    _timeSheets = new ArrayList<>();
                    JSONArray data = json.getJSONArray("Data");

                    for (int i = 0; i < data.length(); i ++) {
                        JSONObject dataAsJSONObject = data.getJSONObject(i);

                        // Parse the time sheet
                        TimeSheet timeSheet = new TimeSheet();
                        timeSheet.Id.set(dataAsJSONObject.getLong("Id"));
                        timeSheet.EmployeeId.set(dataAsJSONObject.getLong("EmployeeId"));

                        // new DateTime(String) parses the ISO string to an instant in the default
                        // zone, so toLocalDateTime yields device wall time: 07:00Z on a UTC+2
                        // device becomes 09:00 local, undoing the UTC conversion used when
                        // sending.
                        timeSheet.StartDateTime.set(new DateTime(dataAsJSONObject.getString("StartDateTimeISO")).toLocalDateTime());
                        timeSheet.EndDateTime.set(new DateTime(dataAsJSONObject.getString("EndDateTimeISO")).toLocalDateTime());
                        // The integer indexes Status in declaration order, so 0 is NotSubmitted
                        // and 3 is Approved; a missing Status reads as 0, and a value outside 0 to
                        // 3 throws and stops parsing.
                        timeSheet.Status.set(Status.values()[dataAsJSONObject.optInt("Status")]);

                        _timeSheets.add(timeSheet);

                        // Parse time sheet's entries.

                        List<TimeSheetEntry> entries = new ArrayList<>();
                        // optJSONArray returns null when TimeSheetEntries is absent; the sheet is
                        // then still mapped to an empty list.
                        JSONArray dataTimeSheetEntries = dataAsJSONObject.optJSONArray("TimeSheetEntries");
                        if (dataTimeSheetEntries != null) {
                            for (int j = 0; j < dataTimeSheetEntries.length(); j++) {
                                JSONObject entryAsJSON = dataTimeSheetEntries.getJSONObject(j);
                                TimeSheetEntry entry = new TimeSheetEntry();
                                entry.Id.set(entryAsJSON.getLong("Id"));

                                entry.StartDateTime.set(new DateTime(entryAsJSON.getString("StartDateTimeISO")).toLocalDateTime());
                                entry.EndDateTime.set(new DateTime(entryAsJSON.getString("EndDateTimeISO")).toLocalDateTime());

                                // TimeSheetEntryCodeId is required and throws if absent; optString
                                // gives an empty string when Notes is missing.
                                entry.CodeId.set(entryAsJSON.getLong("TimeSheetEntryCodeId"));
                                entry.Notes.set(entryAsJSON.optString("Notes"));

                                // With no tag array the entry still gets an empty tag list; each
                                // id is wrapped in its own LongProperty because the list holds
                                // properties, not raw longs.
                                JSONArray timeSheetEntryTagIds = entryAsJSON.optJSONArray("TimeSheetEntryTagIds");
                                List<LongProperty> tagIds = new ArrayList<>();
                                if (timeSheetEntryTagIds != null) {
                                    for (int k = 0; k < timeSheetEntryTagIds.length(); k ++) {
                                        LongProperty longProperty = new LongProperty();
                                        longProperty.set(timeSheetEntryTagIds.getLong(k));
                                        tagIds.add(longProperty);
                                    }
                                }
                                entry.TagIds.setValues(tagIds);

                                entries.add(entry);

                                // Setting this after the add still changes the listed entry, since
                                // the list holds the same object; optLong gives 0 when CustomerId
                                // is absent.
                                entry.CustomerId.set(entryAsJSON.optLong("CustomerId"));

                            }
                        }

                        // Keyed by the server id just set on the sheet, the same value callers
                        // find in getTimeSheets.
                        _timeSheetIdToEntryMap.put(timeSheet.Id.get(), entries);
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

        }

        public List<TimeSheet> getTimeSheets() {
            return _timeSheets;
        }

        public Map<Long, List<TimeSheetEntry>> getTimeSheetIdToEntryMap() {
            return _timeSheetIdToEntryMap;
        }

        //endregion
    }
}
