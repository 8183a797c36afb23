/*
 * Describes the "RetrieveServerDateTime" call, which takes no parameters; getLargeParameters
 * returns null rather than an empty map.
 */
package com.bradetia.ServiceBridge.entity;

import android.support.v4.util.SimpleArrayMap;

import com.bradetia.core.network.NetworkRequest;

public class ServerTimeRequest implements NetworkRequest<ServerTimeResponse>
{
	@Override
	public SimpleArrayMap<String, String> getParameters()
	{
		return new SimpleArrayMap<>(0);
	}

	@Override
	public SimpleArrayMap<String, String> getLargeParameters()
	{
		return null;
	}

	@Override
	public String getName()
	{
		return "RetrieveServerDateTime";
	}
}
