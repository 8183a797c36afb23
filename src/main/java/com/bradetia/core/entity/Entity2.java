package com.bradetia.core.entity;

import com.google.gson.stream.JsonReader;

/**
 * An entity that can fill itself from a streaming JSON reader positioned at the start of its
 * object. Implementations need a public no-argument constructor.
 */
public interface Entity2
{
	void inflateFromReader(JsonReader reader) throws Exception;
}
