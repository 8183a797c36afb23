/*
 * Write side of the key-value store; each mutator returns the same transaction for chaining, and
 * commitTransaction ends a batch of changes.
 */
package com.bradetia.ServiceBridge.storage;

public interface KeyValueTransaction {
    public KeyValueTransaction clear();
    public void commitTransaction();

    public KeyValueTransaction remove(String key);
    public KeyValueTransaction putBoolean(String key, boolean value);
    public KeyValueTransaction putInteger(String key, int value);
    public KeyValueTransaction putLong(String key, long value);
    public KeyValueTransaction putString(String key, String value);
}
