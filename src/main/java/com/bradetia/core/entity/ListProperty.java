package com.bradetia.core.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of values; it starts empty and counts as set once a list has been assigned.
 */
public class ListProperty<T>
{
	private List<T> _values = new ArrayList<T>();
	private boolean _isSet;

	public List<T> getValues()
	{
		return _values;
	}

	public void setValues(List<T> values)
	{
		_values = values != null ? values : new ArrayList<T>();
		_isSet = values != null;
	}

	public boolean isSet()
	{
		return _isSet;
	}
}
