package com.bradetia.core.entity;

/**
 * An int value that remembers whether it has been set.
 */
public class IntegerProperty
{
	private int _value;
	private boolean _isSet;

	public int get()
	{
		return _value;
	}

	public void set(int value)
	{
		_value = value;
		_isSet = true;
	}

	public boolean isSet()
	{
		return _isSet;
	}
}
