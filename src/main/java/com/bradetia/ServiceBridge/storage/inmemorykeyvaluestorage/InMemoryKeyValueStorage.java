/*
 * Keeps typed values in four static maps, one per type, shared by every instance in the process
 * regardless of the name passed in; InMemoryKeyValueTransaction writes to the same maps.
 */
package com.bradetia.ServiceBridge.storage.inmemorykeyvaluestorage;

import com.bradetia.ServiceBridge.storage.KeyValueStorage;
import com.bradetia.ServiceBridge.storage.KeyValueTransaction;

import java.util.HashMap;
import java.util.Map;

public class InMemoryKeyValueStorage implements KeyValueStorage {
	/**
	 * A key may sit in more than one map at once, each with its own typed value.
	 */
	static Map<String, Integer> IntegerValues = new HashMap<>();
	static Map<String, Long> LongValues = new HashMap<>();
	static Map<String, Boolean> BooleanValues = new HashMap<>();
	static Map<String, String> StringValues = new HashMap<>();
	
	public InMemoryKeyValueStorage(String name) {
		
	}
	
	
	@Override
	public KeyValueTransaction beginTransaction() {
		return new InMemoryKeyValueTransaction();
	}

	
	@Override
	public boolean contains(String key) {
		// Checks each type map in turn and stops at the first hit.
		boolean result = IntegerValues.containsKey(key);
		if (!result) {
			result = LongValues.containsKey(key);
		}
		if (!result) {
			result = BooleanValues.containsKey(key);
		}
		if (!result) {
			result = StringValues.containsKey(key);
		}
		
		return result;
	}


	@Override
	public long getLong(String key, long defaultValue) {
		if (LongValues.containsKey(key)) {
			// Only the long map is consulted, so a key stored as an int returns defaultValue here.
			return LongValues.get(key);
		} else {
			return defaultValue;
		}
	}


	@Override
	public int getInteger(String key, int defaultValue) {
		if (IntegerValues.containsKey(key)) {
			return IntegerValues.get(key);
		} else {
			return defaultValue;
		}
	}


	@Override
	public String getString(String key, String defaultValue) {
		if (StringValues.containsKey(key)) {
			return StringValues.get(key);
		} else {
			return defaultValue;
		}
	}


	@Override
	public boolean getBoolean(String key, boolean defaultValue) {
		if (BooleanValues.containsKey(key)) {
			return BooleanValues.get(key);
		} else {
			return defaultValue;
		}
	}
	
	@Override
	public Map<String, ?> getAll() {
		// Maps are merged in this order, so a later type overwrites an earlier one for the same
		// key: with int 1 and string "x" under "a", the result holds "x".
		Map<String, Object> result = new HashMap<>();
		result.putAll(IntegerValues);
		result.putAll(LongValues);
		result.putAll(BooleanValues);
		result.putAll(StringValues);
		return result;
	}

	public static void clear() {
		IntegerValues.clear();
		LongValues.clear();
		BooleanValues.clear();
		StringValues.clear();
	} 
}
