package com.bradetia.core.entity;

/**
 * A String value that remembers whether it has been set; setting null clears it.
 */
public class StringProperty
{
	private String _value;
	private boolean _isSet;

	public String get()
	{
		return _value;
	}

	public void set(String value)
	{
		_value = value;
		_isSet = value != null;
	}

	public boolean isSet()
	{
		return _isSet;
	}
}
