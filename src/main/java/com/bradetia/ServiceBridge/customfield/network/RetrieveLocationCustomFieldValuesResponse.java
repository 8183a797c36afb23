/*
 * Stream-parses the server reply for custom field values into CustomField objects. The top-level
 * Success flag sets API success. Each object in the Data array supplies CustomFieldId, EntityId
 * and Value, and other keys are skipped. A malformed element is logged and skipped so later
 * elements still load, while a failure anywhere else marks the call unsuccessful. Results collect
 * in one list that getCustomFields returns.
 */
package com.bradetia.ServiceBridge.customfield.network;

import com.bradetia.IServiceBridge.data.entity.CustomField;
import com.bradetia.core.network.NetworkResponse;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.util.ArrayList;
import java.util.Collection;

import okhttp3.Response;

public class RetrieveLocationCustomFieldValuesResponse extends NetworkResponse {

    private Collection<CustomField> _result = new ArrayList<>();

    @Override
    public void parseHttpResponse(Response response) {
        try {
            JsonReader reader = new JsonReader(response.body().charStream());
            reader.beginObject();
            while (reader.hasNext()) {
                String propertyName = reader.nextName();
                if (propertyName.equals("Success")) {
                    this.setApiSuccess(reader.nextBoolean());
                } else if (propertyName.equals("Data")) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        CustomField customField = new CustomField(true);
                        boolean inObject = false;
                        try {
                            reader.beginObject();
                            inObject = true;
                            while (reader.hasNext()) {
                                String jsonName = reader.nextName();
                                // A null value is consumed and skipped, so the field keeps
                                // whatever CustomField(true) gave it.
                                if (reader.peek() == JsonToken.NULL) {
                                    reader.skipValue();
                                    continue;
                                }
                                if (jsonName.equals("CustomFieldId")) {
                                    customField.setID(reader.nextString());
                                } else if (jsonName.equals("EntityId")) {
                                    customField.setParentId(reader.nextLong());
                                } else if (jsonName.equals("Value")) {
                                    customField.setValue(reader.nextString());
                                } else {
                                    reader.skipValue();
                                }
                            }
                            reader.endObject();
                            inObject = false;
                            // negative parent type flags a location custom field
                            customField.setParentType(-9);
                            // Only objects read to the end are added, so a failed element adds
                            // nothing.
                            _result.add(customField);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Recovery keeps the reader aligned with the array. If the object was
                            // opened, its remaining values are skipped and it is closed. Otherwise
                            // the element itself, such as a non-object entry, is skipped whole.
                            if (inObject) {
                                while (reader.hasNext()) {
                                    reader.skipValue();
                                }
                                reader.endObject();
                            } else {
                                reader.skipValue();
                            }
                        }
                    }
                    reader.endArray();
                } else {
                    reader.skipValue();
                }
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
            // This overrides any Success value read earlier, and fields already collected stay in
            // the result.
            this.setApiSuccess(false);
        }
    }

    public Collection<CustomField> getCustomFields() {
        return _result;
    }
}
