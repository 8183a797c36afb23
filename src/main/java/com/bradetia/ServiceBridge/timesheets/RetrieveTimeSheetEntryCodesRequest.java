/*
 * Fetches the list of time sheet entry codes. The request sends no parameters; the response turns
 * each element of the Data array into a TimeSheetEntryCode with id, name and sort order, in the
 * order the server gives.
 */
package com.bradetia.ServiceBridge.timesheets;

import android.support.v4.util.SimpleArrayMap;

import com.bradetia.core.network.NetworkRequest;
import com.bradetia.core.network.NetworkResponse;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class RetrieveTimeSheetEntryCodesRequest implements NetworkRequest<RetrieveTimeSheetEntryCodesRequest.RetrieveTimeSheetEntryCodesResponse> {

    public RetrieveTimeSheetEntryCodesRequest() {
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
        return "RetrieveTimeSheetEntryCodes";
    }

    public static class RetrieveTimeSheetEntryCodesResponse extends NetworkResponse {

        /**
         * Null until a response with Success true is parsed; a successful but empty Data array
         * gives an empty list.
         */
        private List<TimeSheetEntryCode> _codes;

        @Override
        public void parseHttpResponse(Response response) {
            try {
                JSONObject json = new JSONObject(response.body().string());
                // The flag is stored before Data is read, so if parsing later throws, isApiSuccess
                // stays true while _codes holds only the elements read before the failing one.
                setApiSuccess(json.optBoolean("Success"));
                if (isApiSuccess()) {
                    _codes = new ArrayList<>();
                    JSONArray data = json.getJSONArray("Data");
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject dataAsJSONObject = data.getJSONObject(i);
                        TimeSheetEntryCode code = new TimeSheetEntryCode();
                        code.Id.set(dataAsJSONObject.getLong("Id"));
                        code.Name.set(dataAsJSONObject.getString("Name"));
                        // optInt gives 0 when SortOrder is absent or not numeric, while getLong
                        // and getString throw on a missing Id or Name and end the loop.
                        code.Order.set(dataAsJSONObject.optInt("SortOrder"));
                        _codes.add(code);
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        public List<TimeSheetEntryCode> getCodes() {
            return _codes;
        }
    }
}
