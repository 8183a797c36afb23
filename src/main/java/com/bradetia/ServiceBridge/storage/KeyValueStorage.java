/*
 * Read side of a typed key-value store: lookups by key with a caller default, a presence check, a
 * full snapshot, and a writer from beginTransaction.
 */
package com.bradetia.ServiceBridge.storage;

import java.util.Map;

public interface KeyValueStorage {

    public KeyValueTransaction beginTransaction();
    
    public boolean contains(String key);
       
    public long getLong(String key, long defaultValue);
    public int getInteger(String key, int defaultValue);
    public String getString(String key, String defaultValue);
    public boolean getBoolean(String key, boolean defaultValue);

    public Map<String, ?> getAll();
}
