/*
 * Stand-in for com.google.firebase.messaging.RemoteMessage (firebase-messaging for the support
 * library, not served here): a push message; getData() is its key/value payload.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Bundle _bundle;
    private Map<String, String> _data;

    /**
     * The bundle holds the payload as string extras, next to the delivery keys ("from",
     * "google.*", "gcm.*", "collapse_key", "message_type"), which are not part of the data.
     */
    public RemoteMessage(Bundle bundle) {
        _bundle = bundle != null ? new Bundle(bundle) : new Bundle();
    }

    public Map<String, String> getData() {
        if (_data == null) {
            Map<String, String> data = new HashMap<>();
            for (String key : _bundle.keySet()) {
                Object value = _bundle.get(key);
                if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                        && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                    data.put(key, (String) value);
                }
            }
            _data = Collections.unmodifiableMap(data);
        }
        return _data;
    }

    public String getFrom() {
        return _bundle.getString("from");
    }
}
