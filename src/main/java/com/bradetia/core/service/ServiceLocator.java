/*
 * Lazily creates one shared locator and, on first request, one NetworkRequestService that every
 * later call returns.
 */
package com.bradetia.core.service;

public class ServiceLocator
{
	/**
	 * Stays null until the first get() call.
	 */
	private static ServiceLocator _instance  = null;
	
	//Services
	private NetworkRequestService _networkRequestServiceInstance = null;
	
	public static ServiceLocator get()
	{
		if(_instance == null)
		{
			_instance = new ServiceLocator();
		}
		
		return _instance;
	}
	
	public NetworkRequestService getNetworkRequestService()
	{
		if(_networkRequestServiceInstance == null)
		{
			_networkRequestServiceInstance = new NetworkRequestService();
		}
		
		return _networkRequestServiceInstance;
	}
}
