/*
 * Reads the server's JSON reply to the identifier swap and turns its error code into one of two
 * constants. parseHttpResponse streams the body once, taking the top-level "Success" flag and the
 * "Code" inside an optional "Error" object and skipping every other field. getError then maps the
 * stored code for callers.
 */
package com.bradetia.ServiceBridge.api28DeviceIdMigration;

import android.support.annotation.IntDef;

import com.bradetia.core.network.NetworkResponse;
import com.google.gson.stream.JsonReader;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import okhttp3.Response;

public class DeviceIdMigrationRequestResponse extends NetworkResponse {

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({ERROR_UNKNOWN, ERROR_ALREADY_HAS_NEW_ID})
    public @interface ErrorCode {
    }

    public static final int ERROR_UNKNOWN = 0;
    public static final int ERROR_ALREADY_HAS_NEW_ID = 1;

    private int _errorCode;

    @Override
    public void parseHttpResponse(Response response) {
        try {
            // The body is read as a stream and is not buffered, so this method can consume a
            // response only once.
            JsonReader jsonReader = new JsonReader(response.body().charStream());
            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                String name = jsonReader.nextName();
                if (name.equals("Success")) {
                    setApiSuccess(jsonReader.nextBoolean());
                } else if (name.equals("Error")) {
                    // Inside the nested Error object only "Code" is kept; any other key is skipped
                    // so the reader stays in step with the JSON.
                    jsonReader.beginObject();
                    while (jsonReader.hasNext()) {
                        if (jsonReader.nextName().equals("Code")) {
                            _errorCode = jsonReader.nextInt();
                            continue;
                        }
                        jsonReader.skipValue();
                    }
                    jsonReader.endObject();
                } else {
                    jsonReader.skipValue();
                }
            }
            jsonReader.close();
        } catch (Exception ignored) {
        }
    }

    @ErrorCode
    public int getError() {
        // Only server code 161 maps to ERROR_ALREADY_HAS_NEW_ID. Every other value maps to
        // ERROR_UNKNOWN, including the default 0 left when no Error object arrived.
        if (_errorCode == 161) {
            return ERROR_ALREADY_HAS_NEW_ID;
        }
        return ERROR_UNKNOWN;
    }

}
