/*
 * Base for typed responses with two flags: network success, settable only from this package after
 * an HTTP success, and API success, set by subclasses or callers.
 */
package com.bradetia.core.network;

import okhttp3.Response;

public abstract class NetworkResponse
{
	private boolean _isApiSuccess;
	private boolean _isNetworkSuccess;
	
	void setNetworkSuccess(boolean isSuccess) {_isNetworkSuccess = isSuccess;}
	
	public boolean isNetworkSuccess() {return _isNetworkSuccess;}
	
	public void setApiSuccess(boolean isSuccess) {_isApiSuccess = isSuccess;}
	
	public boolean isApiSuccess() {return _isApiSuccess;}
	
	public abstract void parseHttpResponse(Response httpResponse);
}
