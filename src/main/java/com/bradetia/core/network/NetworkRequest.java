package com.bradetia.core.network;

import android.support.v4.util.SimpleArrayMap;

//Responses are particular to a request type
public interface NetworkRequest<T extends NetworkResponse>
{
	String getName();
	SimpleArrayMap<String, String> getParameters();
	/**
	 * These values are sent as a form POST body rather than in the URL.
	 */
	SimpleArrayMap<String, String> getLargeParameters();
}
