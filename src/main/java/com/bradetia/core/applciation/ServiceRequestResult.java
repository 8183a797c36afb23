package com.bradetia.core.applciation;

/**
 * Receives a service from CoreApplication.requestService(Class, ServiceRequestResult), on the main
 * thread.
 */
public interface ServiceRequestResult<T>
{
	void onServiceReady(T service);
}
