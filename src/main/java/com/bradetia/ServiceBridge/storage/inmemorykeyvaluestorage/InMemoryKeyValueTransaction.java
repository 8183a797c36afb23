/*
 * Applies each write straight to InMemoryKeyValueStorage's static maps, so changes are visible at
 * once and commitTransaction has nothing left to do.
 */
package com.bradetia.ServiceBridge.storage.inmemorykeyvaluestorage;

import com.bradetia.ServiceBridge.storage.KeyValueTransaction;

public class InMemoryKeyValueTransaction implements KeyValueTransaction {
	@Override 
	public KeyValueTransaction remove(String key) {
		// Removes the key from all four type maps, since the caller does not say which type it was
		// stored as.
		InMemoryKeyValueStorage.IntegerValues.remove(key);
		InMemoryKeyValueStorage.LongValues.remove(key);
		InMemoryKeyValueStorage.BooleanValues.remove(key);
		InMemoryKeyValueStorage.StringValues.remove(key);
		return this;
	}

	@Override
	public KeyValueTransaction clear() {
		// Clearing affects every InMemoryKeyValueStorage instance because the maps are static.
		InMemoryKeyValueStorage.IntegerValues.clear();
		InMemoryKeyValueStorage.LongValues.clear();
		InMemoryKeyValueStorage.BooleanValues.clear();
		InMemoryKeyValueStorage.StringValues.clear();
		
		return this;
	}

	@Override
	public void commitTransaction() {
	}

	@Override
	public KeyValueTransaction putBoolean(String key, boolean value) {
		// A put adds to one type map only; an earlier value of another type under the same key
		// stays.
		InMemoryKeyValueStorage.BooleanValues.put(key, value);
		return this;
	}

	@Override
	public KeyValueTransaction putInteger(String key, int value) {
		InMemoryKeyValueStorage.IntegerValues.put(key, value);
		return this;
	}

	@Override
	public KeyValueTransaction putLong(String key, long value) {
		InMemoryKeyValueStorage.LongValues.put(key, value);
		return this;
	}

	@Override
	public KeyValueTransaction putString(String key, String value) {
		InMemoryKeyValueStorage.StringValues.put(key, value);
		return this;
	}

}
