/*
 * Wraps one SharedPreferences editor: puts, removes and clears are buffered in it and reach the
 * file only when commitTransaction runs.
 */
package com.bradetia.ServiceBridge.storage.sharedoreferenceskeyvaluestorage;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import com.bradetia.ServiceBridge.storage.KeyValueTransaction;

public class SharedPreferencesKeyValueTransaction implements KeyValueTransaction {
	  SharedPreferences.Editor _editor; 
	  
	@SuppressLint("CommitPrefEdits")
	public SharedPreferencesKeyValueTransaction(SharedPreferences preferences) {
		// The editor is created up front and committed later, which is why the lint check for
		// uncommitted edits is suppressed.
		_editor = preferences.edit();
	}
	

	@Override
	public void commitTransaction() {
		// commit writes synchronously on the calling thread.
		_editor.commit();
	}


	@Override
	public KeyValueTransaction remove(String key) {
		_editor.remove(key);
		return this;
	}


	@Override
	public KeyValueTransaction clear() {
		// On commit the editor applies clear before the other edits, whatever the call order, so
		// clear followed by a put keeps the put.
		_editor.clear();
		return this;
	}


	@Override
	public KeyValueTransaction putBoolean(String key, boolean value) {
		_editor.putBoolean(key, value);
		return this;
	}


	@Override
	public KeyValueTransaction putInteger(String key, int value) {
		_editor.putInt(key, value);
		return this;
	}


	@Override
	public KeyValueTransaction putLong(String key, long value) {
		_editor.putLong(key, value);
		return this;
	}


	@Override
	public KeyValueTransaction putString(String key, String value) {
		_editor.putString(key,  value);
		return this;
	}
}
