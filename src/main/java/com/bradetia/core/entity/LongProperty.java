package com.bradetia.core.entity;

/**
 * A long value that remembers whether it has been set.
 */
public class LongProperty
{
	private long _value;
	private boolean _isSet;

	public static LongProperty withValue(long value)
	{
		LongProperty property = new LongProperty();
		property.set(value);
		return property;
	}

	public long get()
	{
		return _value;
	}

	public void set(long value)
	{
		_value = value;
		_isSet = true;
	}

	public boolean isSet()
	{
		return _isSet;
	}
}
