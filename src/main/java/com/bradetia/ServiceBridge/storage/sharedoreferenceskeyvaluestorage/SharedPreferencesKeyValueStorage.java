/*
 * Backs the key-value interface with an Android SharedPreferences file chosen by name and opened
 * in private mode through the application context. Reads pass straight through, and writes go
 * through SharedPreferencesKeyValueTransaction.
 */
package com.bradetia.ServiceBridge.storage.sharedoreferenceskeyvaluestorage;

import android.content.Context;
import android.content.SharedPreferences;

import com.bradetia.ServiceBridge.storage.KeyValueStorage;
import com.bradetia.ServiceBridge.storage.KeyValueTransaction;
import com.bradetia.core.applciation.CoreApplication;

import java.util.Map;

public class SharedPreferencesKeyValueStorage implements KeyValueStorage {
	private SharedPreferences _sharedPreferences;

	public SharedPreferencesKeyValueStorage(String name) {
		// Storages created with the same name share one preferences file and see each other's
		// values.
		_sharedPreferences = CoreApplication.get().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	@Override
	public KeyValueTransaction beginTransaction() {
		return new SharedPreferencesKeyValueTransaction(_sharedPreferences);
	}

	@Override
	public boolean contains(String key) {
		return _sharedPreferences.contains(key);
	}

	@Override
	public long getLong(String key, long defaultValue) {
		return _sharedPreferences.getLong(key, defaultValue);
	}

	@Override
	public int getInteger(String key, int defaultValue) {
		// SharedPreferences throws ClassCastException if the key holds a value of a different
		// type, instead of returning the default.
		return _sharedPreferences.getInt(key, defaultValue);
	}

	@Override
	public String getString(String key, String defaultValue) {
		return _sharedPreferences.getString(key, defaultValue);
	}

	@Override
	public boolean getBoolean(String key, boolean defaultValue) {
		return _sharedPreferences.getBoolean(key, defaultValue);
	}

	@Override
	public Map<String, ?> getAll() {
		return _sharedPreferences.getAll();
	}
}
