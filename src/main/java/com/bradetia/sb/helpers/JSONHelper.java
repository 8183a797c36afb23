/*
 * Reads optional values from an org.json object. It tries a list of alternative keys in order and
 * returns the first one that can be read as the wanted type, or the default when none can. The
 * single-key string overloads wrap the key in an array and use the same lookup.
 */
package com.bradetia.sb.helpers;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelper {
    public static Integer getOptionalIntegerValue(JSONObject json, String[] keys, Integer defaultValue) {

        for (String key : keys) {
            // A missing key, or a value that can't be coerced to an int, throws JSONException and
            // the loop moves to the next key. An empty key array goes straight to the default.
            try {
                return json.getInt(key);
            } catch (JSONException ex) {
                // try the next key
            }

        }
        return defaultValue;
    }

    public static long getOptionalLongValue(JSONObject json, String[] keys, long defaultValue) {

        for (String key : keys) {
            try {
                return json.getLong(key);
            } catch (JSONException ex) {
                // try the next key
            }

        }
        return defaultValue;
    }

    public static String getOptionalStringValue(JSONObject json, String[] keys, String defaultValue) {

        for (String key : keys) {
            try {
                String value = json.getString(key);
                // A stored JSON null reads back as the text "null". That key then returns the
                // default at once, without trying any later keys.
                return !value.equals("null") ? value : defaultValue;
            } catch (JSONException ex) {
                // try the next key
            }

        }
        return defaultValue;
    }

    public static String getOptionalStringValue(JSONObject json, String key) {
        // An absent key gives an empty string here, not null.
        return getOptionalStringValue(json, new String[]{key}, "");
    }

    public static String getOptionalStringValue(JSONObject json, String key, String defaultValue) {

        return getOptionalStringValue(json, new String[]{key}, defaultValue);
    }

    public static boolean getOptionalBooleanValue(JSONObject json, String[] keys, boolean defaultValue) {
        for (String key : keys) {
            try {
                return json.getBoolean(key);
            } catch (JSONException ex) {
                // try the next key
            }

        }
        return defaultValue;
    }
}
