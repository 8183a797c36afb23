/*
 * Parses the server time reply into a tick count and records the reply's Success flag.
 */
package com.bradetia.ServiceBridge.entity;

import com.bradetia.core.network.NetworkResponse;

import okhttp3.Response;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.json.JSONObject;

public class ServerTimeResponse extends NetworkResponse
{
	private long _serverTime;

	public long getServerTime()
	{
		return _serverTime;
	}

	@Override
	public void parseHttpResponse(Response httpResponse)
	{
		try
		{
			JSONObject json = new JSONObject(httpResponse.body().string());
			String serverDateAsUtcString = json.optString("Data");
			// "Data" is read as a date-time with no zone and taken as UTC. Its epoch milliseconds
			// times 10000 give 100-nanosecond ticks, and the added constant is the tick count at
			// the Unix epoch, so 1970-01-01T00:00 yields 621355968000000000.
			_serverTime = LocalDateTime.parse(serverDateAsUtcString).toDateTime(DateTimeZone.UTC).getMillis() * 10000L + 621355968000000000L; //handle .net 100 nanoseconds tick hack
			setApiSuccess(json.optBoolean("Success"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
