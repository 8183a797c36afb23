package com.bradetia.ServiceBridge.estimatestatusschema;

import android.support.v4.util.Pair;
import android.support.v4.util.SimpleArrayMap;

import com.bradetia.core.network.NetworkRequest;
import com.bradetia.core.network.NetworkResponse;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;

import okhttp3.Response;

/*
 * Provides API call to "RetrieveEstimateStatusSchema"
 * The return type is "RetrieveEstimateStatusSchemaResponse"
 */
public class RetrieveEstimateStatusSchemaRequest implements NetworkRequest<RetrieveEstimateStatusSchemaRequest.RetrieveEstimateStatusSchemaResponse> {

    public RetrieveEstimateStatusSchemaRequest() {

    }

    /**
     * Both parameter maps are null, so the call sends no parameters.
     */
    @Override
    public SimpleArrayMap<String, String> getLargeParameters() {
        return null;
    }

    @Override
    public String getName() {
        final String APIEndpoint = "RetrieveEstimateStatusSchema";
        return APIEndpoint;
    }

    @Override
    public SimpleArrayMap<String, String> getParameters() {
        return null;
    }

    public static class RetrieveEstimateStatusSchemaResponse extends NetworkResponse {

        private EstimateSchemaRuleSetMap _ruleSetMap;

        public RetrieveEstimateStatusSchemaResponse() {
            // Initialize with empty map. If parsing fails we still have empty map instead of null.
            _ruleSetMap = EstimateSchemaRuleSetMap.empty();
        }

        @Override
        public void parseHttpResponse(Response httpResponse) {
            // Closing the reader also closes the response body stream. On an IOException the map
            // is reset to empty and the call is marked as unsuccessful.
            try (JsonReader jsonReader = new JsonReader(httpResponse.body().charStream())) {
                jsonReader.beginObject();
                // ------------------------
                while (jsonReader.hasNext()) {
                    String name = jsonReader.nextName();
                    // The JSON object may contain "null" instead of fields and it should be silently ignored.
                    if (jsonReader.peek() == JsonToken.NULL) {
                        jsonReader.skipValue();
                        continue;
                    }
                    // Null values are skipped above. A null "Data" therefore leaves the map empty,
                    // and a null "Success" never calls setApiSuccess.
                    if (name.equals("Success")) {
                        setApiSuccess(jsonReader.nextBoolean());
                    } else if (name.equals("Data")) {
                        jsonReader.beginArray();
                        while (jsonReader.hasNext()) {
                            Pair<Integer, EstimateSchemaRuleSet> entry = EstimateSchemaRuleSet.fromJsonReader(jsonReader);
                            // Entries that the rule set parser returns as null are dropped.
                            if(entry != null) {
                                _ruleSetMap.addRuleSet(entry.first, entry.second);
                            }
                        }
                        jsonReader.endArray();
                    } else {
                        // Unrecognised fields are skipped, so extra fields do not stop parsing.
                        jsonReader.skipValue();
                    }
                }
                // ------------------------
                jsonReader.endObject();
            } catch (IOException e) {
                // Error while parsing
                _ruleSetMap = EstimateSchemaRuleSetMap.empty();
                setApiSuccess(false);
            }
        }

        public EstimateSchemaRuleSetMap getRuleSetMap() {
            return _ruleSetMap;
        }
    }
}
