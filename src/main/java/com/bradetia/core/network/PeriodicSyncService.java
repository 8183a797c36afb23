/*
 * Keeps a list of request and response-class pairs and, on each trigger, runs them one by one
 * through NetworkService on the calling thread, passing each result to the listener registered for
 * that request. setup must run first so that _networkService is set.
 */
package com.bradetia.core.network;

import android.support.v4.util.Pair;

import com.bradetia.ServiceBridge.estimatestatusschema.RetrieveEstimateStatusSchemaRequest;
import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.core.applciation.Service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PeriodicSyncService implements Service
{
	private List<Pair<NetworkRequest, Class<? extends NetworkResponse>>> _periodicRequests = new ArrayList<>();
	/**
	 * Keyed by the request object through its equals and hashCode; registering again for an equal
	 * request replaces the earlier listener.
	 */
	private Map<NetworkRequest, PeriodicRequestResultListeners> _listeners = new HashMap<>();
	
	private NetworkService _networkService;
	
	public interface PeriodicRequestResultListeners
	{
		void onRequestFinish(NetworkResponse networkResponse);
	}
	
	@Override
	public void setup()
	{
		_networkService = CoreApplication.get().requestService(NetworkService.class);
	}
	
	public void addPeriodicRequest(NetworkRequest networkRequest, Class<? extends NetworkResponse> networkResponseType)
	{
		_periodicRequests.add(Pair.create(networkRequest, networkResponseType));
	}
	
	public void addPeriodicRequestResultListenerForRequest(RetrieveEstimateStatusSchemaRequest networkRequest, PeriodicRequestResultListeners listeners)
	{
		_listeners.put(networkRequest, listeners);
	}
	
	public void trigger()
	{
		for(Pair<NetworkRequest, Class<? extends NetworkResponse>> pair : _periodicRequests)
		{
			// Blocks until this request finishes before the next one starts; the listener receives
			// whatever makeRequest returned.
			NetworkResponse response = _networkService.makeRequest(pair.first, pair.second);
			
			PeriodicRequestResultListeners listeners = _listeners.get(pair.first);
			if(listeners != null)
			{
				listeners.onRequestFinish(response);
			}
		}
	}
}
