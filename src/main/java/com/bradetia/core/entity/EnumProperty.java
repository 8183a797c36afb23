package com.bradetia.core.entity;

/**
 * An enum value that remembers whether it has been set; setting null clears it.
 */
public class EnumProperty<T extends Enum<T>>
{
	private T _value;
	private boolean _isSet;

	public T get()
	{
		return _value;
	}

	public void set(T value)
	{
		_value = value;
		_isSet = value != null;
	}

	public boolean isSet()
	{
		return _isSet;
	}
}
