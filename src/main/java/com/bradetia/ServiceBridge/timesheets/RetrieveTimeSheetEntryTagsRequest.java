/*
 * Fetches the list of entry tags with no parameters and turns each element of the Data array into
 * a TimeSheetEntryTag holding id and name, in server order.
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

public class RetrieveTimeSheetEntryTagsRequest implements NetworkRequest<RetrieveTimeSheetEntryTagsRequest.RetrieveTimeSheetEntryTagsResponse> {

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
        return "RetrieveTimeSheetEntryTags";
    }

    public static class RetrieveTimeSheetEntryTagsResponse extends NetworkResponse {

        /**
         * Null until a response with Success true is parsed; an empty Data array gives an empty
         * list.
         */
        private List<TimeSheetEntryTag> _tags;

        @Override
        public void parseHttpResponse(Response response) {
            try {
                JSONObject json = new JSONObject(response.body().string());
                // Stored before Data is read, so an exception in the loop leaves the flag true
                // with only the tags read so far.
                setApiSuccess(json.optBoolean("Success"));
                if (isApiSuccess()) {
                    _tags = new ArrayList<>();
                    JSONArray data = json.getJSONArray("Data");
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject dataAsJSONObject = data.getJSONObject(i);
                        TimeSheetEntryTag tag = new TimeSheetEntryTag();
                        // getLong and getString throw when Id or Name is missing, which stops the
                        // loop; tags added before that stay in the list.
                        tag.Id.set(dataAsJSONObject.getLong("Id"));
                        tag.Name.set(dataAsJSONObject.getString("Name"));
                        _tags.add(tag);
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        public List<TimeSheetEntryTag> getTags() {
            return _tags;
        }
    }
}
