package com.bradetia.core.entity;

import org.joda.time.LocalDateTime;

/**
 * A local date-time value that remembers whether it has been set; setting null clears it.
 */
public class DateTimeProperty
{
	private LocalDateTime _value;
	private boolean _isSet;

	public LocalDateTime get()
	{
		return _value;
	}

	public void set(LocalDateTime value)
	{
		_value = value;
		_isSet = value != null;
	}

	public boolean isSet()
	{
		return _isSet;
	}
}
